/*
 * The navigator's voice assistant. A wake word, a hand wave over the proximity sensor, a media
 * button or the screen's mic opens it; it listens through Android's SpeechRecognizer, answers
 * through GoSpeak, marks the places it found on the map and starts the route to the one chosen.
 */
package uz.gotaksi.navigator

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Recognition languages, tried in this order when the device lacks one.
private val LANGS = listOf("uz-UZ", "ru-RU", "tr-TR")

/** One listening pass on the session's recognizer in the current language. */
fun runRecognition(scope: CoroutineScope, listening: MutableState<Boolean>, lang: MutableIntState,
                   useVosk: MutableState<Boolean>, vm: NavViewModel, context: Context,
                   onMarks: (List<Pair<String, Pt>>) -> Unit, listen: Ref.ObjectRef<(() -> Unit)?>,
                   heard: MutableState<String>, voice: GoSpeak, onClose: () -> Unit,
                   speaking: MutableState<Boolean>, quietUntil: MutableLongState, lastAct: MutableLongState,
                   more: MutableState<Boolean>, options: MutableState<List<GoBrain.Target>>,
                   busy: MutableState<Boolean>, wake: Boolean, close: () -> Unit,
                   stopListen: Ref.ObjectRef<(() -> Unit)?>, level: MutableFloatState,
                   answer: MutableState<String>, retries: MutableIntState,
                   pending: MutableState<GoBrain.Target?>, sr: SpeechRecognizer?) {
    if (sr == null) { answer.value = errText(SpeechRecognizer.ERROR_CLIENT); return }
    // The tail of the assistant's own voice is not listened to.
    val wait = quietUntil.longValue - System.currentTimeMillis()
    if (wait > 0) { scope.launch { delay(wait); listen.element?.invoke() }; return }
    lastAct.longValue = System.currentTimeMillis()
    heard.value = ""
    sr.cancel()
    sr.setRecognitionListener(VoiceRecognitionListener(listening, level, LANGS, listen, scope, lang, useVosk,
        answer, retries, wake, close, stopListen, pending, options, heard, busy, vm, context, onMarks, voice,
        onClose, speaking, quietUntil, lastAct, more))
    // useVosk asks the system recognizer for offline recognition; no Vosk engine is built in.
    sr.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, LANGS[lang.intValue])
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, useVosk.value))
}

/** Acts on a phrase: a choice or a "ha" answers the open question, else the places it names are found. */
fun handle(scope: CoroutineScope, heard: MutableState<String>, retries: MutableIntState, busy: MutableState<Boolean>,
           vm: NavViewModel, ctx: Context, onMarks: (List<Pair<String, Pt>>) -> Unit,
           listen: Ref.ObjectRef<(() -> Unit)?>, answer: MutableState<String>, voice: GoSpeak,
           onClose: () -> Unit, speaking: MutableState<Boolean>, quietUntil: MutableLongState,
           lastAct: MutableLongState, pending: MutableState<GoBrain.Target?>, more: MutableState<Boolean>,
           options: MutableState<List<GoBrain.Target>>, wake: Boolean, close: () -> Unit,
           stopListen: Ref.ObjectRef<(() -> Unit)?>, text: String) {
    heard.value = text; retries.intValue = 0
    lastAct.longValue = System.currentTimeMillis()
    // Says msg, then listens for the reply to a question, or ends a finished or hands-free session.
    fun reply(msg: String, ask: Boolean, done: Boolean = false) {
        answer.value = msg; speaking.value = true
        voice.say(msg) {
            speaking.value = false
            lastAct.longValue = System.currentTimeMillis()
            quietUntil.longValue = lastAct.longValue + 400
            if (ask) listen.element?.invoke() else if (done || wake) close()
        }
    }
    fun go(t: GoBrain.Target) {
        pending.value = null; options.value = emptyList()
        onMarks(listOf(t.name to t.at))
        vm.navigateTo(t.name, t.at)
        reply(t.name + " \u2014 y\u00f6lga \u00e7iqdik", ask = false, done = true)
    }
    val n = GoBrain.norm(text)
    val p = pending.value
    val chosen = if (p != null && GoBrain.isYes(n)) p
        else options.value.takeIf { it.isNotEmpty() }?.let { GoBrain.pick(n, it) }
    when {
        chosen != null -> go(chosen)
        GoBrain.isNo(n) -> { pending.value = null; options.value = emptyList(); onMarks(emptyList()); close() }
        else -> scope.launch {
            busy.value = true
            val found = GoBrain.targets(ctx, text, vm.me.value)
            busy.value = false
            pending.value = null; options.value = emptyList(); more.value = false
            onMarks(found.map { it.name to it.at })
            when {
                found.isEmpty() -> reply("\u00ab$text\u00bb topilmadi. Bo\u015fqa joyni ayting", ask = true)
                found.size == 1 && found[0].exact -> go(found[0])
                found.size == 1 -> { pending.value = found[0]; reply(found[0].name + ". Boramizmi?", ask = true) }
                else -> { options.value = found; reply("${found.size} ta joy topildi. Qaysi biri?", ask = true) }
            }
        }
    }
}

/** Nothing was said: an open question is asked once more, a hands-free session ends. */
fun silence(listen: Ref.ObjectRef<(() -> Unit)?>, wake: Boolean, close: () -> Unit,
            stopListen: Ref.ObjectRef<(() -> Unit)?>, listening: MutableState<Boolean>, level: MutableFloatState,
            retries: MutableIntState, pending: MutableState<GoBrain.Target?>,
            options: MutableState<List<GoBrain.Target>>, answer: MutableState<String>) {
    listening.value = false; level.floatValue = 0f
    if ((pending.value != null || options.value.isNotEmpty()) && retries.intValue < 1) {
        retries.intValue++; listen.element?.invoke(); return
    }
    if (wake) { close(); return }
    stopListen.element?.invoke()
    answer.value = errText(SpeechRecognizer.ERROR_NO_MATCH)
}

/** The message shown for a SpeechRecognizer error code. */
fun errText(code: Int): String = when (code) {
    SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "E\u015fitmadim. Mikrofonni bosib qaytadan ayting"
    SpeechRecognizer.ERROR_AUDIO -> "Mikrofon i\u015flamayapti"
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Mikrofonga ruxsat berilmagan"
    SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_SERVER,
    SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "Internet y\u00f6q \u2014 oflayn tani\u015fga \u00f6tildi"
    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "Bu til q\u00f6llanmaydi \u2014 oflayn tani\u015fga \u00f6tildi"
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Ovoz tani\u015f band"
    SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "Juda k\u00f6p s\u00f6rov, birozdan keyin ayting"
    else -> "Ovoz tani\u015f xatosi ($code)"
}

/**
 * The assistant as the navigator screen hosts it: while it is closed the wake triggers (when the
 * screen turns them on with wakeTriggers) listen and open it hands-free; the screen's mic opens
 * it by setting open. Found places go to onMarks.
 */
@Composable
fun GoAssistant(vm: NavViewModel, open: MutableState<Boolean>, ui: Ui, wakeTriggers: Boolean = true, onMarks: (List<Pair<String, Pt>>) -> Unit) {
    val wake = remember { mutableStateOf(false) }
    val command = remember { mutableStateOf<String?>(null) }
    val wakeUp = { rest: String? -> command.value = rest; wake.value = true; open.value = true }
    WakeWord(enabled = wakeTriggers && !open.value, onWake = wakeUp)
    WaveWake(enabled = wakeTriggers && !open.value) { wakeUp(null) }
    MediaButtonWake(active = wakeTriggers && !open.value) { wakeUp(null) }
    if (open.value) AssistantPanel(vm, wake.value, command.value, ui, onMarks) {
        open.value = false; wake.value = false; command.value = null
    }
}

@Composable
private fun AssistantPanel(vm: NavViewModel, wake: Boolean, command: String?, ui: Ui,
                           onMarks: (List<Pair<String, Pt>>) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val listening = remember { mutableStateOf(false) }
    val lang = remember { mutableIntStateOf(0) }
    val useVosk = remember { mutableStateOf(false) }
    val heard = remember { mutableStateOf("") }
    val answer = remember { mutableStateOf("") }
    val level = remember { mutableFloatStateOf(0f) }
    val retries = remember { mutableIntStateOf(0) }
    val speaking = remember { mutableStateOf(false) }
    val quietUntil = remember { mutableLongStateOf(0L) }
    val lastAct = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val more = remember { mutableStateOf(false) }
    val options = remember { mutableStateOf(emptyList<GoBrain.Target>()) }
    val busy = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<GoBrain.Target?>(null) }
    val listen = remember { Ref.ObjectRef<(() -> Unit)?>() }
    val stopListen = remember { Ref.ObjectRef<(() -> Unit)?>() }
    val voice = remember { GoSpeak(ctx) }
    val sr = remember { runCatching { SpeechRecognizer.createSpeechRecognizer(ctx) }.getOrNull() }
    val closeState = rememberUpdatedState(onClose)
    val close = remember { { stopListen.element?.invoke(); closeState.value() } }
    val say = { text: String -> handle(scope, heard, retries, busy, vm, ctx, onMarks, listen, answer, voice,
        closeState.value, speaking, quietUntil, lastAct, pending, more, options, wake, close, stopListen, text) }
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) listen.element?.invoke() else answer.value = errText(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
    }
    DisposableEffect(Unit) {
        stopListen.element = { runCatching { sr?.cancel() }; listening.value = false }
        listen.element = AssistantListenAction(scope, listening, lang, useVosk, vm, ctx, onMarks, listen, heard, voice,
            closeState.value, speaking, quietUntil, lastAct, more, options, busy, wake, close, stopListen,
            level, answer, retries, pending, sr)
        when {
            command != null -> say(command)
            ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> listen.element?.invoke()
            else -> mic.launch(Manifest.permission.RECORD_AUDIO)
        }
        RecognizerDisposable(this, voice, sr)
    }
    // An idle panel closes itself after 15 s.
    LaunchedEffect(lastAct.longValue, listening.value, speaking.value, busy.value) {
        delay(15_000)
        if (!listening.value && !speaking.value && !busy.value) close()
    }
    val shape = RoundedCornerShape(20.dp)
    Column(Modifier.fillMaxWidth().padding(12.dp).clip(shape).background(ui.bg)
        .border(1.dp, ui.line, shape).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).clip(CircleShape).background(if (listening.value) ui.accent else ui.bg2)
                .clickable(enabled = !listening.value && !speaking.value) { retries.intValue = 0; listen.element?.invoke() },
                contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Mic, "Mikrofon", tint = if (listening.value) ui.onAccent else ui.ink)
            }
            Spacer(Modifier.width(10.dp))
            Text(heard.value.ifBlank { if (listening.value) "Gapiring\u2026" else "" }, color = ui.ink,
                fontSize = 16.sp, modifier = Modifier.weight(1f))
            Icon(Icons.Filled.Close, "Yopi\u015f", tint = ui.muted, modifier = Modifier.clickable { close() })
        }
        Box(Modifier.padding(vertical = 6.dp).fillMaxWidth(level.floatValue).height(3.dp).background(ui.accent))
        if (busy.value) Text("Qidirilmoqda\u2026", color = ui.muted, fontSize = 13.sp)
        if (answer.value.isNotBlank()) Text(answer.value, color = ui.accent, fontWeight = FontWeight.SemiBold)
        (if (more.value) options.value else options.value.take(3)).forEachIndexed { i, t ->
            Text("${i + 1}. ${t.name}", color = ui.ink, modifier = Modifier.fillMaxWidth()
                .clickable { say("${i + 1}") }.padding(vertical = 8.dp))
        }
        if (!more.value && options.value.size > 3)
            Text("Yana ${options.value.size - 3} ta", color = ui.muted, modifier = Modifier.clickable { more.value = true })
    }
}
