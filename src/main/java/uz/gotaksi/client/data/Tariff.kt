package uz.gotaksi.client.data

/**
 * Narx modeli: boshlang‘ich narx + kilometr × narx; kutish soniyalarda.
 */
data class Tariff(
    val base: Long,
    val perKm: Long,
    val perMin: Long = 0,
    val waitPerMin: Long = 500,
    val freeWaitSec: Long = 180, // 3 min
    val commission: Double = 0.12,
    val includedKm: Double = 1.0,
    val baseProRata: Boolean = true,
    val intercityPerKm: Long = 0, // 0 = shahar tarifi (perKm) ishlatiladi
    val minFare: Long = 0,
) {
    /** Shaharlararo km narxi; berilmagan bo‘lsa shahar km narxi. */
    val outPerKm: Long
        get() = if (intercityPerKm > 0) intercityPerKm else perKm
}
