/*
 * Wraps the assistant's shared state into a no-argument function object, so each call starts a new
 * recognition pass by handing all of that state to runRecognition. The Compose state holders are
 * passed themselves, not their current values, so every pass reads and writes the same shared
 * state.
 */
package uz.gotaksi.navigator

import android.content.Context
import android.speech.SpeechRecognizer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * listen and stopListen are Ref.ObjectRef cells, so a callback stored in them after this object is
 * built is still the one runRecognition sees.
 */
class AssistantListenAction(
        private val scope: CoroutineScope,
        private val listening: MutableState<Boolean>,
        private val lang: MutableIntState,
        private val useVosk: MutableState<Boolean>,
        private val vm: NavViewModel,
        private val context: Context,
        private val onMarks: (List<Pair<String, Pt>>) -> Unit,
        private val listen: Ref.ObjectRef<(() -> Unit)?>,
        private val heard: MutableState<String>,
        private val voice: GoSpeak,
        private val onClose: () -> Unit,
        private val speaking: MutableState<Boolean>,
        private val quietUntil: MutableLongState,
        private val lastAct: MutableLongState,
        private val more: MutableState<Boolean>,
        private val options: MutableState<List<GoBrain.Target>>,
        private val busy: MutableState<Boolean>,
        private val wake: Boolean,
        private val close: () -> Unit,
        private val stopListen: Ref.ObjectRef<(() -> Unit)?>,
        private val level: MutableFloatState,
        private val answer: MutableState<String>,
        private val retries: MutableIntState,
        private val pending: MutableState<GoBrain.Target?>,
        private val sr: SpeechRecognizer?) : () -> Unit {
	override fun invoke() {
		// Arguments are forwarded in one fixed order on every call.
		runRecognition(scope, listening, lang, useVosk, vm, context, onMarks,
		               listen, heard, voice, onClose, speaking, quietUntil,
		               lastAct, more, options, busy, wake, close, stopListen,
		               level, answer, retries, pending, sr)
	}
}
