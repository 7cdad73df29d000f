/*
 * Supplies the app's Material 3 theme and small display helpers. GoTheme uses the dark scheme when
 * the system is dark or the device clock is in the night window, re-checking the hour every minute
 * while it stays composed. isDarkUi reads the chosen scheme back from its background colour. The
 * other functions format money, durations, distances, ratings and surge factors, and estimate
 * straight-line distance and travel time.
 */
package uz.gotaksi.client.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import uz.gotaksi.client.clockText
import uz.gotaksi.client.fixed
import uz.gotaksi.client.localHour
import uz.gotaksi.client.nowMs
import uz.gotaksi.client.two
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

private val Light: ColorScheme = lightColorScheme(
    primary = Go.accent,
    onPrimary = Go.accentInk,
    background = Color(0xFFF2F3F5),
    onBackground = Color(0xFF15171A),
    surface = Color.White,
    onSurface = Color(0xFF15171A),
    surfaceVariant = Color(0xFFF2F3F5),
    onSurfaceVariant = Color(0xFF6B7079),
    error = Go.red,
    outlineVariant = Color(0xFFE3E5E9),
)

private val Dark: ColorScheme = darkColorScheme(
    primary = Go.accent,
    onPrimary = Go.accentInk,
    background = Color(0xFF16171A),
    onBackground = Color(0xFFF1F1EE),
    surface = Color(0xFF1F2125),
    onSurface = Color(0xFFF1F1EE),
    surfaceVariant = Color(0xFF2C3036),
    onSurfaceVariant = Color(0xFF9A9DA3),
    error = Go.red,
    outlineVariant = Color(0xFF3A3D42),
)

/** 19:00–06:00 — тёмная тема (по времени устройства). */
fun isNightHour(now: Long = nowMs()): Boolean {
    // Night covers hours 19 through 23 and 0 through 5, so hour 6 is already light and hour 19 is
    // already dark.
    val h = localHour(now); return h >= 19 || h < 6
}

/** Dark when the system is dark or at night (night re-checked every minute), light otherwise. */
@Composable
fun GoTheme(content: @Composable () -> Unit) {
    val systemDark = androidx.compose.foundation.isSystemInDarkTheme()
    // remember keeps the state across recompositions, so the initial hour check runs only once per
    // entry into composition.
    val auto = remember { mutableStateOf(isNightHour()) }
    LaunchedEffect(Unit) {
        // The Unit key starts this loop once, and the coroutine is cancelled when GoTheme leaves
        // composition, so the loop cannot outlive the UI.
        while (true) { kotlinx.coroutines.delay(60_000); auto.value = isNightHour() }
    }
    val scheme = if (systemDark || auto.value) Dark else Light
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(LocalContentColor provides scheme.onSurface, content = content)
    }
}

/**
 * The Light background's red channel is about 0.95 and the Dark one about 0.09, so 0.5 separates
 * the two schemes defined here.
 */
@Composable
fun isDarkUi(): Boolean = MaterialTheme.colorScheme.background.red < 0.5f

/** Форматирование сумм в сумах: 12 345 */
fun som(v: Long): String =
    if (v < 0) "−" + som(-v)
    else v.toString().reversed().chunked(3).joinToString("\u202F").reversed()

fun mmss(sec: Long): String {
    // Negative input is clamped to zero, and minutes do not wrap at 60: 3700 seconds gives minutes
    // 61 and seconds 40.
    val s = sec.coerceAtLeast(0L)
    return two(s / 60) + ":" + two(s % 60)
}

/**
 * Distances below 1 km are shown as rounded metres, for example 0.4567 gives "457 m"; exactly 1.0
 * already takes the km branch.
 */
fun kmText(km: Double): String =
    if (km < 1.0) "${(km * 1000.0).roundToInt()} m"
    else fixed(km, 1).replace('.', ',') + " km"

fun ratingText(r: Double): String = fixed(r, 2).replace('.', ',')

fun surgeText(s: Double): String = "×" + fixed(s, 2).replace('.', ',')

fun hhmm(ms: Long): String = clockText(ms)

/** Rough ETA in minutes: road distance ≈ 1.3 × straight line, average 25 km/h, at least 1. */
fun etaMin(km: Double): Int = maxOf(1, (km * 1.3 / 25.0 * 60.0).roundToInt())

/** Great-circle (haversine) distance in km; 12742 is the Earth's diameter. */
fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    // Both deltas are half-angles in radians. Two points 1° of latitude apart give a ≈ 7.6e-5,
    // sqrt ≈ 0.00873, so the distance is about 111.2 km.
    val dLat = (lat2 - lat1) * PI / 180.0 / 2.0
    val dLng = (lng2 - lng1) * PI / 180.0 / 2.0
    val a = sin(dLat) * sin(dLat) +
        cos(lat1 * PI / 180.0) * cos(lat2 * PI / 180.0) * sin(dLng) * sin(dLng)
    return 12742.0 * asin(sqrt(a))
}
