package uz.gotaksi.client.data

import uz.gotaksi.client.nowMs

/** Talab-surcharge sozlamalari. */
data class SurchargeSettings(
    val step: Long = 500,
    val extraMax: Long = 0,
    val current: Long = 0,
    val updatedAt: Long = 0
) {
    /** Joriy surcharge; 30 daqiqadan eski qiymat hisobga olinmaydi. */
    fun demandNow(now: Long = nowMs()): Long =
        if (current > 0 && now - updatedAt < 1_800_000L) current else 0
}
