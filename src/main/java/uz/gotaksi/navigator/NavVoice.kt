/*
 * Plays a raw sound resource looked up by name, skipping silently when muted or when no resource
 * has that name. It keeps at most one MediaPlayer alive by releasing the previous one first.
 */
package uz.gotaksi.navigator

import android.app.Application
import android.media.MediaPlayer

/** Ovozli ko'rsatmalar: kalit nomidagi klipni (res/raw/<kalit>) ijro etadi. */
class NavVoice(private val app: Application) {
    var muted = false
    private var player: MediaPlayer? = null

    fun say(key: String) {
        if (muted) return
        val id = app.resources.getIdentifier(key, "raw", app.packageName)
        if (id == 0) return
        runCatching {
            // Yangi klip oldingisini to'xtatadi.
            player?.release()
            player = MediaPlayer.create(app, id)?.apply {
                setOnCompletionListener { it.release(); if (player === it) player = null }
                start()
            }
        }
    }
}
