/*
 * Estimates a 0..10 congestion score from an hourly weekday curve. It then adjusts the score for
 * the day of the week and the current weather, and label maps it into three bands.
 */
package uz.gotaksi.navigator

import java.util.Calendar
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/** Tirbandlik darajasi (0..10) — taxminiy soatlik + ob-havo. */
object TrafficScore {
    private val WEEKDAY = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.3, 1.0, 3.0, 5.2, 4.3, 3.2, 3.2, 4.0, 4.2, 3.3, 3.3, 4.2, 6.0, 7.0, 5.4, 3.4, 2.2, 1.2, 0.6)

    fun estimate(c: Calendar = Calendar.getInstance(), weather: WeatherNow.Kind? = null): Int {
        val h = c.get(Calendar.HOUR_OF_DAY)
        val min = c.get(Calendar.MINUTE)
        val a = WEEKDAY[h]
        // The next hour wraps to midnight, so hour 23 blends toward index 0.
        val b = WEEKDAY[(h + 1) % 24]
        // For 08:30, a=5.2 and b=4.3, so s = 5.2 - 0.9*0.5 = 4.75.
        var s = a + (b - a) * (min / 60.0)             // daqiqaga interpolyatsiya
        when (c.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> s *= 0.6                // yakshanba yengilroq
            Calendar.FRIDAY -> if (h in 12..13) s += 1.0
            Calendar.SATURDAY -> s *= 0.8
        }
        s += when (weather) {
            WeatherNow.Kind.RAIN, WeatherNow.Kind.FOG -> 1.0
            WeatherNow.Kind.SNOW -> 2.0
            else -> 0.0
        }
        // 4.75 rounds to 5. Adding snow (+2) first gives 6.75, which rounds to 7.
        return s.roundToInt().coerceIn(0, 10)
    }

    fun label(score: Int): String = when {
        score <= 3 -> "Y\u00f6llar o\u00e7iq"
        score <= 6 -> "Sekin harakat"
        else -> "Tirbandlik"
    }
}
