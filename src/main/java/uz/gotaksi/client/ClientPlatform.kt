/*
 * Android implementations of the client's platform functions. ClientPlatform holds the application
 * context, a weakly held current Activity and a maps-key flag, and the actual functions below read
 * it for clocks, toasts, dialing, alert sounds, vibration and map recentering. init must run
 * before any function that reads app, because app is lateinit and throws until it is set. UI calls
 * go through ctx, which prefers the live Activity and falls back to the application context. Sound
 * and vibration calls are wrapped in runCatching, so callers never receive an exception from them.
 */
package uz.gotaksi.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.Toast
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import uz.gotaksi.navigator.GoMapBus

object ClientPlatform {
    lateinit var app: Context; private set
    /**
     * Held weakly so a finished Activity can be garbage collected; activity then reads null.
     */
    private var activityRef: WeakReference<Activity>? = null
    var activity: Activity?
        get() = activityRef?.get()
        set(v) { activityRef = if (v != null) WeakReference(v) else null }
    internal val ctx: Context get() = activity ?: app

    var hasMapsKey: Boolean = false; private set
    fun init(app: Context, hasMapsKey: Boolean) { this.app = app.applicationContext; this.hasMapsKey = hasMapsKey }
}

fun nowMs(): Long = System.currentTimeMillis()
fun localHour(ms: Long): Int = Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.HOUR_OF_DAY)
fun clockText(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))
/**
 * Calendar.MONTH is zero-based, so March comes back as 3, not 2.
 */
fun currentYearMonth(): Pair<Int, Int> { val c = Calendar.getInstance(); return c.get(Calendar.YEAR) to (c.get(Calendar.MONTH) + 1) }

/**
 * Posted to the main looper so callers may be on any thread; the result is always true.
 */
fun nativeToast(text: String): Boolean { Handler(Looper.getMainLooper()).post { Toast.makeText(ClientPlatform.ctx, text, Toast.LENGTH_SHORT).show() }; return true }
/**
 * Starting an Activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; any failure, such
 * as no dialer app, is ignored.
 */
fun dial(phone: String) { runCatching { val c = ClientPlatform.ctx; c.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).apply { if (c !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }) } }

fun alertBeep() {
    val ctx = ClientPlatform.app
    // Звук уведомления.
    runCatching {
        RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.apply {
            if (Build.VERSION.SDK_INT >= 28) audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build()
        }?.play()
    }
    // Вибрация отдельно — чтобы сбой одной не глушил другую.
    runCatching {
        val vibrator = if (Build.VERSION.SDK_INT >= 31)
            ctx.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        else @Suppress("DEPRECATION") ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= 26)
            // Timings 0,350,150,350 with repeat -1 give two 350 ms pulses 150 ms apart, played
            // once.
            vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 350, 150, 350), -1))
        else @Suppress("DEPRECATION") vibrator.vibrate(longArrayOf(0, 350, 150, 350), -1)
    }
}

// Гудок авто: двухтоновый сигнал, синтезированный в PCM (кэшируется) и проигранный через AudioTrack, плюс короткая вибрация.
private var hornPcm: ShortArray? = null
fun carHorn() {
    val ctx = ClientPlatform.app
    // Each call synthesizes and plays on a new thread, so the sleep below never blocks the caller;
    // the vibration starts at once.
    Thread {
        runCatching {
            // The waveform is built on the first call and cached; it holds 44100 × 0.84 = 37044
            // samples.
            if (hornPcm == null) {
                val sr = 44100; val dur = 0.84
                val notes = listOf(0.0 to 0.14, 0.24 to 0.55)   // (start, dur)
                val bases = doubleArrayOf(415.0, 523.0, 416.66, 521.431)
                val weights = doubleArrayOf(0.5, 0.5, 0.18, 0.18)
                val n = (sr * dur).toInt(); val pcm = ShortArray(n)
                // One-pole low-pass factor for 3200 Hz: 1 − e^(−2π·3200/44100) ≈ 0.366, the share
                // of the gap lp closes per sample.
                val a = 1.0 - Math.exp(-2 * Math.PI * 3200.0 / sr)
                var lp = 0.0
                for (i in 0 until n) {
                    // Envelope example: for the second note at t = 0.2475 s the attack gives
                    // 0.0075 / 0.015 = 0.5; where notes overlap the larger envelope wins.
                    val t = i / sr.toDouble()
                    // Огибающая: линейная атака 15 мс и затухание 40 мс
                    val env = notes.maxOf { (s, d) ->
                        if (t < s || t > s + d) 0.0
                        else if (t < s + 0.015) (t - s) / 0.015
                        else if (t > (s + d) - 0.04) ((s + d) - t) / 0.04
                        else 1.0
                    }
                    var buzz = 0.0
                    for (k in bases.indices) {
                        val ph = (bases[k] * t) % 1.0   // фаза 0..1
                        buzz += weights[k] * (if (k < 2) 2.0 * ph - 1.0 else if (ph < 0.5) 1.0 else -1.0)   // первые два — пила, остальные — меандр
                    }
                    lp += (Math.tanh(buzz * 2.2) - lp) * a   // мягкое ограничение tanh и однополюсный ФНЧ
                    // tanh keeps lp within −1..1, so samples stay under about 0.7 of full scale
                    // before the clamp.
                    pcm[i] = ((lp * env * 0.7) * 32767.0).toInt().coerceIn(-32767, 32767).toShort()
                }
                hornPcm = pcm
            }
            val pcm = hornPcm!!
            // Static mode takes the whole clip up front, so the buffer is 37044 samples × 2 bytes
            // = 74088 bytes.
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(44100).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(pcm.size shl 1).build()
            track.write(pcm, 0, pcm.size); track.play()
            // The clip lasts 0.84 s, so 1.2 s leaves a margin before release frees the track.
            Thread.sleep(1200)   // ждём окончания воспроизведения
            track.release()
        }
    }.start()
    runCatching {
        val vibrator = if (Build.VERSION.SDK_INT >= 31)
            ctx.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        else @Suppress("DEPRECATION") ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Buzz 140 ms, pause 100 ms, buzz 550 ms, matching the two notes' 0.14 s and 0.55 s
        // lengths and the 0.1 s gap between them.
        val seq = longArrayOf(0, 140, 100, 550)
        if (Build.VERSION.SDK_INT >= 26) vibrator.vibrate(VibrationEffect.createWaveform(seq, -1))
        else @Suppress("DEPRECATION") vibrator.vibrate(seq, -1)
    }
}

fun recenterMap() { GoMapBus.recenter() }
