/*
 * Runs the example screen through NavExample and checks what guidance shows: the route line and
 * destination in the map sources, the first step and its distance, the music pill, search,
 * long-press destinations and themes. Helpers build on each other: started feeds fixes until
 * guidance runs, and cleared starts and then cancels it so a test can set its own destination.
 * Asynchronous results such as search rows, routes and geocoding are awaited with nav.waitFor.
 */
package uz.gotaksi.navigator

import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.geojson.LineString
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import uz.gotaksi.navigator.example.NavExample
import uz.gotaksi.navigator.example.NavExampleActivity
import uz.gotaksi.navigator.example.NavExampleApp

@RunWith(RobolectricTestRunner::class)
@Config(application = NavExampleApp::class)
class NavScreenTest {
    @get:Rule val compose = createAndroidComposeRule<NavExampleActivity>()
    private val nav by lazy { NavExample(compose) }

    /**
     * The same fix is fed on every poll, so one arriving before GPS listens is simply repeated
     * until a route and a next step exist.
     */
    private fun started() {
        nav.waitFor { nav.fix(41.0224, 71.8414); nav.vm.navigating.value && nav.vm.nextStep.value != null }
    }

    /** Leaves guidance and the destination through the screen's two cancel buttons. */
    private fun cleared() {
        started()
        compose.onNodeWithText("Bekor").performClick(); nav.idle()
        compose.onNodeWithText("Bekor").performClick(); nav.idle()
        assertEquals(null, nav.vm.dest.value)
    }

    @Test fun exampleDrawsTheRouteAndShowsTheFirstStep() {
        started()
        val r = nav.vm.route.value!!
        val line = nav.source("route").single().geometry() as LineString
        // Only the last longitude is compared, to 1e-9, so the drawn line must end exactly at the
        // route's final point.
        assertEquals(r.points.last().lng, line.coordinates().last().longitude(), 1e-9)
        assertTrue(line.coordinates().size >= 2)
        val step = nav.vm.nextStep.value!!
        compose.onNodeWithText(step.title).assertExists()
        // The distance to the next step must be on screen in the text km produces for toNext.
        compose.onNodeWithText(km(nav.vm.toNext.value)).assertExists()
        assertEquals("Markaziy shifoxona", nav.vm.dest.value!!.first)
        assertEquals(1, nav.source("dest").size)
    }

    @Test fun musicPillFollowsPlaybackAndItsButtonTogglesIt() {
        nav.idle()
        compose.onNodeWithContentDescription("Q\u00f6yi\u015f").assertExists()
        val audio = shadowOf(compose.activity.getSystemService(AudioManager::class.java))
        audio.setIsMusicActive(true)
        // Advancing the compose clock 1100 ms gives the pill time to notice the active playback,
        // after which its content description is the one clicked next.
        compose.mainClock.advanceTimeBy(1100); nav.idle()
        compose.onNodeWithContentDescription("Pauza").performClick(); nav.idle()
        // The toggle goes out as the play/pause media key: exactly one down and one up event for
        // that key.
        assertEquals(listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP),
            audio.dispatchedMediaKeyEvents.filter { it.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE }.map { it.action })
    }

    @Test fun searchingAndPickingARowSetsTheDestination() {
        cleared()
        compose.onNodeWithText("Qayerga boramiz?").performClick(); nav.idle()
        compose.onNode(hasSetTextAction()).performTextInput("bozor")
        // The row comes from an asynchronous search, so its presence is polled; assertExists
        // throws while it is missing, hence runCatching.
        nav.waitFor { runCatching { compose.onNodeWithText("Uychi dehqon bozori", substring = true).assertExists() }.isSuccess }
        compose.onNodeWithText("Uychi dehqon bozori", substring = true).performClick()
        nav.waitFor { nav.vm.route.value != null }
        val (name, at) = nav.vm.dest.value!!
        assertTrue(name, name.contains("Uychi dehqon bozori"))
        // A latitude within 1e-3, about 110 m, of the market's position.
        assertEquals(41.0290, at.lat, 1e-3)
        // Picking a row also records it under recent places with the same name.
        assertTrue(NavPlaces.recent(nav.vm.getApplication()).any { it.name == name })
    }

    @Test fun longPressOnTheMapReverseGeocodesAndNavigates() {
        cleared()
        val view = nav.mapView()
        val p = nav.map.projection.toScreenLocation(LatLng(41.0344, 71.8564))
        val t = SystemClock.uptimeMillis()
        // Down and up 800 ms apart at the projected screen point form a long press; the looper is
        // idled between them so the press timers can fire.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        ShadowLooper.idleMainLooper(800, java.util.concurrent.TimeUnit.MILLISECONDS)
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, p.x, p.y, 0))
        nav.waitFor { nav.vm.navigating.value }
        val (name, at) = nav.vm.dest.value!!
        // Either street name is accepted, depending on which one the reverse geocoding returns for
        // the point.
        assertTrue(name, name.contains("Navoiy") || name.contains("Guliston"))
        // 1e-4 degree of latitude is about 11 m, so the destination stays at the pressed point.
        assertEquals(41.0344, at.lat, 1e-4)
    }

    @Test fun pickingAThemeRecoloursTheMapAndPersists() {
        started()
        compose.onNodeWithContentDescription("Menyu").performClick(); nav.idle()
        compose.onNodeWithText("Mavzu:", substring = true).performClick(); nav.idle()
        compose.onNodeWithText(NavTheme.PRO.label).performClick(); nav.idle()
        // The choice is read back through NavTheme.load, and the route-line layer's line-color
        // must equal the theme's route colour.
        assertEquals(NavTheme.PRO, NavTheme.load(compose.activity))
        val routeLine = nav.map.style!!.getLayer("route-line")!!
        assertEquals(NavTheme.PRO.ui!!.route, routeLine.properties["line-color"])
    }
}
