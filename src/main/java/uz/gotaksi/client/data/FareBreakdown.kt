/*
 * Holds a fare's rounded parts, surge, total and commission as built by Fare.calc.
 */
package uz.gotaksi.client.data

data class FareBreakdown(
    val base: Long,
    val distance: Long,
    val time: Long,
    val wait: Long,
    val surge: Double,
    val total: Long,
    val commission: Long,
    val distanceOut: Long = 0L,
) {
    /**
     * Recomputed on each read.
     */
    val net: Long get() = total - commission
}
