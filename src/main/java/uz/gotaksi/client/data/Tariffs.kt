/*
 * Keeps per-class fare tariffs: a fixed default table, a live map that starts as that table and
 * can be replaced, and a parser that overlays document fields onto a fallback tariff. Lookups
 * prefer the live map.
 */
package uz.gotaksi.client.data

import kotlinx.coroutines.flow.MutableStateFlow

object Tariffs {
    val default = mapOf(
        CarClass.ECONOM to Tariff(base = 8000, perKm = 1500, waitPerMin = 500, intercityPerKm = 2500, minFare = 8000),
        CarClass.COMFORT to Tariff(base = 10000, perKm = 1800, waitPerMin = 600, intercityPerKm = 3000, minFare = 10000),
        CarClass.BUSINESS to Tariff(base = 15000, perKm = 2500, waitPerMin = 800, intercityPerKm = 4000, minFare = 15000),
        CarClass.CARGO to Tariff(base = 20000, perKm = 3000, waitPerMin = 1000, intercityPerKm = 4500, minFare = 20000),
        CarClass.DELIVERY to Tariff(base = 8000, perKm = 1500, waitPerMin = 500, intercityPerKm = 2500, minFare = 8000),
    )

    /**
     * Setting its value swaps every tariff at once, and collectors of the flow see the new map.
     */
    val current = MutableStateFlow(default)
    /**
     * If the live map lacks the class, default is used, and getValue throws when default lacks it
     * too.
     */
    fun of(c: CarClass) = current.value[c] ?: default.getValue(c)

    // Hujjatdan overlay (yo'q maydonlar fallback'dan olinadi).
    fun fromDoc(m: Map<String, Any>, fallback: Tariff): Tariff {
        // Values that are not numbers, such as numeric strings, count as missing and fall back.
        fun num(k: String) = m[k] as? Number
        // Units are converted here: freeWaitMin 2.5 gives freeWaitSec 150, and commissionPct 12
        // gives commission 0.12. Fractional prices are truncated by toLong.
        return Tariff(
            base = num("base")?.toLong() ?: fallback.base,
            perKm = num("perKm")?.toLong() ?: fallback.perKm,
            perMin = num("perMin")?.toLong() ?: fallback.perMin,
            waitPerMin = num("waitPerMin")?.toLong() ?: fallback.waitPerMin,
            freeWaitSec = num("freeWaitMin")?.let { (it.toDouble() * 60).toLong() } ?: fallback.freeWaitSec,
            commission = num("commissionPct")?.let { it.toDouble() / 100.0 } ?: fallback.commission,
            includedKm = num("includedKm")?.toDouble() ?: fallback.includedKm,
            baseProRata = (m["baseProRata"] as? Boolean) ?: fallback.baseProRata,
            intercityPerKm = num("intercityPerKm")?.toLong() ?: fallback.intercityPerKm,
            // Minimal narxni servis to'lasa, mijoz uchun minimal narx yo'q.
            minFare = if (m["minPaidBy"] == "SERVICE") 0 else (num("minFare")?.toLong() ?: fallback.minFare),
        )
    }
}
