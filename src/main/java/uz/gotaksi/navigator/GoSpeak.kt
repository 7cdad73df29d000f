/*
 * The assistant's voice: Android's TextToSpeech in Uzbek, else Turkish (it reads the ö/ş/ç
 * spelling), else the engine's default. Text said before the engine is ready waits for it; each
 * text's onDone runs on the main thread when it has been spoken.
 */
package uz.gotaksi.navigator

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

class GoSpeak(ctx: Context) {
    // 0 while the engine starts, 1 ready, -1 no engine (texts are then skipped at once).
    private var state = 0
    private var waiting: Pair<String, () -> Unit>? = null
    private val ends = HashMap<String, () -> Unit>()
    private var count = 0
    private val main = Handler(Looper.getMainLooper())
    private val tts: TextToSpeech = TextToSpeech(ctx.applicationContext) { status ->
        state = if (status == TextToSpeech.SUCCESS) 1 else -1
        if (state == 1) listOf(Locale("uz", "UZ"), Locale("tr", "TR"))
            .firstOrNull { tts.isLanguageAvailable(it) >= TextToSpeech.LANG_AVAILABLE }?.let { tts.language = it }
        val w = waiting; waiting = null
        if (w != null) say(w.first, w.second)
    }

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) { main.post { ends.remove(id)?.invoke() } }
            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) = onDone(id)
        })
    }

    fun say(text: String, onDone: () -> Unit = {}) {
        if (state == 0) { waiting = text to onDone; return }
        if (state < 0) { onDone(); return }
        val id = "go" + count++
        ends[id] = onDone
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
    }

    fun shutdown() { runCatching { tts.stop(); tts.shutdown() } }
}
