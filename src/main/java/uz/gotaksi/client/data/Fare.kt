/*
 * Computes a ride fare from a tariff, surge, distance and timings into a rounded breakdown.
 */
package uz.gotaksi.client.data

import kotlin.math.max
import kotlin.math.roundToLong

object Fare {
    fun calc(
        t: Tariff,
        surge: Double,
        km: Double,
        rideSec: Long,
        paidWaitSec: Long,
        kmOut: Double = 0.0,
    ): FareBreakdown {
        // Pro-rata asosiy: masofa includedKm dan kam bo'lsa base kamayadi.
        val ratio = if (t.baseProRata && t.includedKm > 0 && km < t.includedKm)
            km / t.includedKm else 1.0
        val base = t.base * ratio * surge
        val extra = (km - t.includedKm).coerceAtLeast(0.0)
        // Lot masofa tarifi sifatida hisoblanadi va per-km bilan AYNAN ayriladi
        val kmOutPart = kmOut.coerceIn(0.0, extra)
        // kmOut is clamped to the extra distance: extra 4 and kmOut 6 bill 4 km at outPerKm.
        val distance = (extra - kmOutPart) * t.perKm * surge
        val distanceOut = kmOutPart * t.outPerKm * surge
        val time = (rideSec / 60.0) * t.perMin * surge
        // Waiting is the only part not multiplied by surge.
        val wait = (paidWaitSec / 60.0) * t.waitPerMin
        val total = base + distance + distanceOut + time + wait
        // Rounds to the nearest 100, e.g. 12345 becomes 12300, before minFare sets the floor.
        val rounded = (total / 100).roundToLong() * 100L
        val finalTotal = max(rounded, t.minFare)
        // Parts are rounded separately, so they may not sum to total.
        return FareBreakdown(
            base = base.roundToLong(),
            distance = distance.roundToLong(),
            time = time.roundToLong(),
            wait = wait.roundToLong(),
            surge = surge,
            total = finalTotal,
            commission = (finalTotal * t.commission).roundToLong(),
            distanceOut = distanceOut.roundToLong(),
        )
    }
}
