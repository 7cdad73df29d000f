package uz.gotaksi.navigator

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/** Burilish chirog'ining "chiq-chiq" ovozi: start bilan har 400 ms da tiq, stop bilan to'xtaydi. */
object BlinkSound {
    private val handler = Handler(Looper.getMainLooper())
    private var tone: ToneGenerator? = null
    private val tick = object : Runnable {
        override fun run() {
            tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 25)
            handler.postDelayed(this, 400)
        }
    }

    fun start() {
        if (tone != null) return
        tone = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 40) }.getOrNull() ?: return
        handler.post(tick)
    }

    fun stop() {
        handler.removeCallbacks(tick)
        runCatching { tone?.release() }
        tone = null
    }
}
