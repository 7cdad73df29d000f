/*
 * Turns Android speech recognizer callbacks into changes on shared Compose state. Partial text
 * goes to heard, loudness goes to level, and the listening flag tracks each session. Final text is
 * passed to handle, while an empty result or a timeout goes to silence. Errors lead to the next
 * language, a delayed retry, a switch to Vosk, or an errText message. Every restart calls
 * listen.element, which must be set by then or an UninitializedPropertyAccessException is thrown.
 */
package uz.gotaksi.navigator

import android.content.Context
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Receives the system recognizer's partial and final results and its errors.
 */
class VoiceRecognitionListener(private val listening: MutableState<Boolean>, private val level: MutableFloatState, private val langs: List<String>, private val listen: Ref.ObjectRef<(() -> Unit)?>, private val scope: CoroutineScope, private val lang: MutableIntState, private val useVosk: MutableState<Boolean>, private val answer: MutableState<String>, private val retries: MutableIntState, private val wake: Boolean, private val close: () -> Unit, private val stopListen: Ref.ObjectRef<(() -> Unit)?>, private val pending: MutableState<GoBrain.Target?>, private val options: MutableState<List<GoBrain.Target>>, private val heard: MutableState<String>, private val busy: MutableState<Boolean>, private val vm: NavViewModel, private val ctx: Context, private val onMarks: (List<Pair<String, Pt>>) -> Unit, private val voice: GoSpeak, private val onClose: () -> Unit, private val speaking: MutableState<Boolean>, private val quietUntil: MutableLongState, private val lastAct: MutableLongState, private val more: MutableState<Boolean>) : RecognitionListener {
	override fun onPartialResults(b: Bundle?) {
		// Only the first hypothesis is used, and blank partials are skipped, so heard keeps the
		// last non-blank text.
		val p = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
		if (!p.isNullOrBlank()) heard.value = p
	}

	override fun onReadyForSpeech(p: Bundle?) {
		listening.value = true
	}
	/**
	 * Maps roughly -2..10 onto 0..1, clamping values outside that range. For example, an rms of 4
	 * gives (4+2)/12 = 0.5, and an rms of -5 gives 0.
	 */
	override fun onRmsChanged(rms: Float) { level.value = ((rms + 2f) / 12f).coerceIn(0f, 1f) }
	override fun onBeginningOfSpeech() {}
	/**
	 * The meter drops to zero as soon as speech ends, before any result arrives.
	 */
	override fun onEndOfSpeech() { level.value = 0f }
	override fun onBufferReceived(b: ByteArray?) {}
	override fun onEvent(t: Int, b: Bundle?) {}
	override fun onError(e: Int) {
		// Every error first shows the idle state, even when listening restarts right after.
		listening.value = false; level.value = 0f
		// Language not available: move on to the next one in langs while any remain.
		if ((e == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED || e == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) && lang.intValue + 1 < langs.size) { lang.intValue++; (listen.element ?: throw UninitializedPropertyAccessException("lateinit property listen has not been initialized")).invoke(); return }
		// Language errors reach this point only when lang is already the last index. With three
		// langs and lang 2, the check 2+1<3 fails, so the Vosk branch below handles them.
		when (e) {
			// A timeout or no match is treated the same as a blank final result.
			SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH -> silence(listen, wake, close, stopListen, listening, level, retries, pending, options, answer)
			// Transient recognizer failures: retry up to 3 times after a short pause.
			SpeechRecognizer.ERROR_AUDIO, SpeechRecognizer.ERROR_RECOGNIZER_BUSY, SpeechRecognizer.ERROR_CLIENT -> if (retries.intValue < 3) { retries.intValue++; scope.launch { delay(600); (listen.element ?: throw UninitializedPropertyAccessException("lateinit property listen has not been initialized")).invoke() } } else answer.value = errText(e)
			// Network or language trouble: switch to Vosk and listen again.
			SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_SERVER_DISCONNECTED, SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> { useVosk.value = true; answer.value = errText(e); (listen.element ?: throw UninitializedPropertyAccessException("lateinit property listen has not been initialized")).invoke() }
			else -> answer.value = errText(e)
		}
	}
	override fun onResults(b: Bundle?) {
		// The idle state is cleared first, whatever the result turns out to be.
		listening.value = false; level.value = 0f
		val text = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
		when {
			// A null, empty or whitespace-only result falls to the else branch, the same path as a
			// speech timeout.
			text != null && text.isNotBlank() -> handle(scope, heard, retries, busy, vm, ctx, onMarks, listen, answer, voice, onClose, speaking, quietUntil, lastAct, pending, more, options, wake, close, stopListen, text)
			else -> silence(listen, wake, close, stopListen, listening, level, retries, pending, options, answer)
		}
	}
}
