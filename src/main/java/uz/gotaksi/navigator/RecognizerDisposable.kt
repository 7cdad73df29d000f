/*
 * Releases voice resources when its disposable effect leaves composition: the recognizer, if there
 * is one, is destroyed and the speaker is shut down.
 */
package uz.gotaksi.navigator

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class RecognizerDisposable(
        private val scope: DisposableEffectScope,
        private val voice: GoSpeak,
        private val sr: SpeechRecognizer?) : DisposableEffectResult {
	override fun dispose() {
		// runCatching stops a failing destroy from skipping voice.shutdown.
		runCatching { sr?.destroy() }
		voice.shutdown()
	}
}
