package uz.gotaksi.navigator

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.view.KeyEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * Wake-word detection on speech transcripts: every transcript the wake engine
 * delivers is scanned for a wake phrase, and the words that follow it are
 * handed on as the command.
 */
// Wake words; they count when they directly follow a greeting word.
private val goWords = setOf("", "", "", "", "", "")
private val greetingWords = setOf("", "", "", "", "", "", "", "", "", "", "")
// Target words matched with a small edit-distance tolerance.
private val TARGETS = listOf("", "", "", "", "", "")

// Levenshtein distance, computed with a single row.
private fun editDistance(a: String, b: String): Int {
    val dp = IntArray(b.length + 1) { it }
    for (i in 1..a.length) {
        var prev = dp[0]; dp[0] = i
        for (j in 1..b.length) {
            val tmp = dp[j]
            dp[j] = minOf(dp[j] + 1, dp[j - 1] + 1, prev + if (a[i - 1] == b[j - 1]) 0 else 1)
            prev = tmp
        }
    }
    return dp[b.length]
}

/** If a segment contains a wake phrase, return whatever followed it in that segment. */
fun wakeRest(text: String): String? {
    val n = GoBrain.norm(text)
    val w = n.split(' ').filter { it.isNotBlank() }
    for (i in w.indices) {
        val t = w[i]
        // Wake word directly after a greeting word.
        if (t in goWords && i > 0 && w[i - 1] in greetingWords) return w.drop(i + 1).joinToString(" ")
        // A single word close to a target: exact at 4 chars, one edit for 5..7 chars.
        if (t.length in 4 until 8 && TARGETS.any { editDistance(t, it) <= (if (t.length <= 4) 0 else 1) }) {
            return w.drop(i + 1).joinToString(" ")
        }
        // FRAGMENT fusion: a short word glued to the next one, e.g. a target split in two.
        if (i > 0) {
            val f = w[i - 1] + t
            if (f.length in 4..8 && w[i - 1].length <= 3 && t.length <= 4 && TARGETS.any { editDistance(f, it) <= (if (f.length <= 4) 0 else 1) }) {
                return w.drop(i + 1).joinToString(" ")
            }
        }
    }
    return null
}

@Composable
fun WakeWord(enabled: Boolean, onPartial: (String) -> Unit = {}, onWake: (String?) -> Unit) {
    val context = LocalContext.current
    val onWakeState = rememberUpdatedState(onWake)
    val onPartialState = rememberUpdatedState(onPartial)
    DisposableEffect(enabled) {
        val engine = WakeEngine.create
        if (!enabled || engine == null || context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return@DisposableEffect onDispose {}
        }
        var fired = false
        val handle = runCatching {
            engine(context) { text, final ->
                if (fired) return@engine
                if (text.isNotBlank()) onPartialState.value(text.substringBefore('\n'))
                val rest = text.split('\n').firstNotNullOfOrNull { seg -> wakeRest(seg) }
                    ?: return@engine
                // A bare wake phrase fires at once; one followed by a command
                // waits for the final transcript so the whole command is passed on.
                if ((rest.isBlank() && !final) || final) {
                    fired = true
                    onWakeState.value(rest.ifBlank { null })
                }
            }
        }.getOrNull()
        onDispose { runCatching { handle?.close() } }
    }
}

/**
 * Wave wake: a brief hand pass over the proximity sensor (near → far within
 * 80..1200 ms) fires onWave, at most once every 3 s.
 */
@Composable
fun WaveWake(enabled: Boolean, onWave: () -> Unit) {
    val context = LocalContext.current
    val onWaveState = rememberUpdatedState(onWave)
    DisposableEffect(enabled) {
        val sm = context.getSystemService(SensorManager::class.java)
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        if (!enabled || sm == null || sensor == null) return@DisposableEffect onDispose {}
        var nearAt = 0L
        var lastFire = 0L
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                val near = e.values[0] < sensor.maximumRange.coerceAtMost(5f)
                val now = System.currentTimeMillis()
                if (near) { nearAt = now; return }
                if (nearAt > 0 && now - nearAt in 80..1200 && now - lastFire > 3000) {
                    lastFire = now
                    nearAt = 0L
                    onWaveState.value()
                } else {
                    nearAt = 0L
                }
            }
            override fun onAccuracyChanged(s: Sensor?, a: Int) {}
        }
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        onDispose { sm.unregisterListener(listener) }
    }
}

/**
 * Media-button wake: an active MediaSession receives the media buttons
 * (KEYCODE_HEADSETHOOK, play/pause keys, KEYCODE_VOICE_ASSIST); any of
 * them fires onPress.
 */
@Composable
fun MediaButtonWake(active: Boolean, onPress: () -> Unit) {
    val context = LocalContext.current
    val onPressState = rememberUpdatedState(onPress)
    DisposableEffect(active) {
        if (!active) return@DisposableEffect onDispose {}
        val session = runCatching { MediaSession(context, "GoNavigatorAI") }.getOrNull()
            ?: return@DisposableEffect onDispose {}
        session.setCallback(object : MediaSession.Callback() {
            override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                val ev: KeyEvent? = if (Build.VERSION.SDK_INT >= 33)
                    mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
                else @Suppress("DEPRECATION") mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
                if (ev?.action == KeyEvent.ACTION_DOWN && ev.keyCode in setOf(
                        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
                        KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK,
                        KeyEvent.KEYCODE_VOICE_ASSIST)) {
                    onPressState.value(); return true
                }
                return super.onMediaButtonEvent(mediaButtonIntent)
            }
        })
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE)
                .setState(PlaybackState.STATE_PAUSED, 0L, 1f)
                .build()
        )
        session.isActive = true
        onDispose { runCatching { session.isActive = false; session.release() } }
    }
}
