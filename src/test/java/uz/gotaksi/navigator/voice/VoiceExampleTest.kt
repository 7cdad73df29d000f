/*
 * Runs the example navigator activity under Robolectric and checks a spoken command end to end. It
 * seeds a recent place, grants microphone permission, clicks the node with the given content
 * description, and feeds one recognition result through Robolectric's shadow speech recognizer. It
 * then expects that place to be the only map mark and to become the destination in the view model.
 */
package uz.gotaksi.navigator.voice

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import uz.gotaksi.navigator.NavPlaces
import uz.gotaksi.navigator.Pt
import uz.gotaksi.navigator.example.NavExample
import uz.gotaksi.navigator.example.NavExampleActivity
import uz.gotaksi.navigator.example.NavExampleApp

@RunWith(RobolectricTestRunner::class)
@Config(application = NavExampleApp::class)
class VoiceExampleTest {
    @get:Rule val compose = createAndroidComposeRule<NavExampleActivity>()

    @Test
    fun theMicHearsAKnownPlaceMarksItOnTheMapAndRoutesThere() {
        val nav = NavExample(compose)
        val bazaar = Pt(41.0321, 71.8502)
        // Waits until the screen has some destination; the last assertion needs dest to equal the
        // bazaar pair.
        nav.waitFor { nav.vm.dest.value != null }
        NavPlaces.addRecent(nav.activity, NavPlaces.Place("Markaziy bozor", bazaar))
        // Permission is granted before the click, so the click can open a recognizer.
        shadowOf(nav.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithContentDescription("Ovozli yordam\u00e7i").performClick()
        // Idling lets the click's work create its SpeechRecognizer, which
        // getLatestSpeechRecognizer then returns.
        nav.idle()
        // The phrase holds the seeded place's name followed by a suffix, and the test expects it
        // to match that place.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Markaziy bozorga bor"))
        })
        // The marks source fills asynchronously, so the test polls before reading it.
        nav.waitFor { nav.source("marks").isNotEmpty() }
        assertEquals(listOf("Markaziy bozor"), nav.source("marks").map { it.getStringProperty("name") })
        assertEquals("Markaziy bozor" to bazaar, nav.vm.dest.value)
    }
}
