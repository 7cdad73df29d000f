/*
 * Tests the voice assistant's recognition fallbacks and the two ways of opening it. listen builds
 * AssistantListenAction with fresh state holders and runs it. The test then fires errors on
 * Robolectric's latest SpeechRecognizer and reads the language, offline and retry choices from its
 * last intent and the answer text. The second test composes GoAssistant, waves a hand over a
 * proximity sensor, then presses a media button through the last MediaSession, which
 * LastMediaSession records as each session is constructed.
 */
package uz.gotaksi.navigator.voice

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.session.MediaSession
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.util.ReflectionHelpers
import uz.gotaksi.navigator.AssistantListenAction
import uz.gotaksi.navigator.DayUi
import uz.gotaksi.navigator.GoAssistant
import uz.gotaksi.navigator.GoBrain
import uz.gotaksi.navigator.GoSpeak
import uz.gotaksi.navigator.NavViewModel
import uz.gotaksi.navigator.Pt
import uz.gotaksi.navigator.errText

/** Keeps the last MediaSession made, so a test can press its media button as the system would. */
@Implements(MediaSession::class)
class LastMediaSession : ShadowMediaSession() {
    /**
     * Robolectric injects the MediaSession this shadow belongs to.
     */
    @field:RealObject lateinit var real: MediaSession
    /**
     * Runs the normal shadow construction, then replaces last, so a test always sees the most
     * recently made session.
     */
    @Implementation
    override fun __constructor__(context: Context, tag: String) { super.__constructor__(context, tag); last = real }
    companion object { var last: MediaSession? = null }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [LastMediaSession::class])
class VoiceAssistantTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val vm = NavViewModel(app)
    private val lang = mutableIntStateOf(0)
    private val useVosk = mutableStateOf(false)
    private val answer = mutableStateOf("")

    // One assistant session as the panel joins it; the mic (AssistantListenAction) starts the first pass.
    private fun listen() {
        // The ObjectRef is passed into the action and then filled with it, so the action can reach
        // itself through listen.
        val listen = Ref.ObjectRef<(() -> Unit)?>()
        listen.element = AssistantListenAction(CoroutineScope(Dispatchers.Main), mutableStateOf(false), lang, useVosk,
            vm, app, {}, listen, mutableStateOf(""), GoSpeak(app), {}, mutableStateOf(false),
            mutableLongStateOf(0L), mutableLongStateOf(0L), mutableStateOf(false), mutableStateOf(emptyList<GoBrain.Target>()), mutableStateOf(false),
            false, {}, Ref.ObjectRef(), mutableFloatStateOf(0f), answer, mutableIntStateOf(0),
            mutableStateOf(null), SpeechRecognizer.createSpeechRecognizer(app))
        // Invoking the action starts the first recognition pass on the recognizer passed in.
        listen.element!!()
    }
    /**
     * The most recently created recognizer, whose last intent shows the pass in progress.
     */
    private val recognizer get() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    @Test
    fun recognitionErrorsFallBackToTheNextLanguageRetryOrOfflineWithTheirMessage() {
        listen()
        // With lang 0, an unsupported language moves to the next one, and the new intent asks for
        // ru-RU.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED)
        assertEquals("ru-RU", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // With lang set to 2, an unavailable language turns useVosk on, prefers offline
        // recognition and shows errText for that error.
        lang.intValue = 2
        recognizer.triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
        assertTrue(useVosk.value)
        assertTrue(recognizer.lastRecognizerIntent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false))
        assertEquals(errText(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE), answer.value)
        // A busy microphone is retried three times after a pause, then its message is shown.
        repeat(3) {
            val before = recognizer.lastRecognizerIntent
            recognizer.triggerOnError(SpeechRecognizer.ERROR_AUDIO)
            idle(600)
            assertTrue(before !== recognizer.lastRecognizerIntent)
        }
        // A fourth is not retried; the microphone message is shown instead.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_AUDIO)
        assertEquals("Mikrofon i\u015flamayapti", answer.value)
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(errText(SpeechRecognizer.ERROR_NO_MATCH), answer.value)
    }

    @Test
    fun aHandWaveAndAMediaButtonOpenTheAssistant() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val sm = app.getSystemService(SensorManager::class.java)
        // A proximity sensor with a 5 cm range, so 0 reads as near and 5 as far.
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
        shadowOf(sm).addSensor(proximity)
        val open = mutableStateOf(false)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { GoAssistant(vm, open, DayUi) {} }
        // Lets the assistant's startup work on the main looper run before the wave.
        idle(4000)
        // Near, then far, 150 ms apart, makes one wave; it must open the assistant and start
        // recognition in uz-UZ.
        for (cm in listOf(0f, 5f)) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(floatArrayOf(cm)).build())
            Thread.sleep(150); idle(150)
        }
        assertTrue(open.value)
        assertEquals("uz-UZ", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        open.value = false
        idle()
        val press = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        // The headset-hook key-down is delivered through the last session's private callback stub,
        // as a media controller would, with the app's package and two zero ints.
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField(LastMediaSession.last, "mCbStub"), "onMediaButtonFromController",
            ReflectionHelpers.ClassParameter.from(String::class.java, app.packageName),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ReflectionHelpers.ClassParameter.from(Intent::class.java, press))
        idle()
        // The press must open the assistant again after it was closed.
        assertTrue(open.value)
    }
}
