package uz.gotaksi.client.data

/** Loyalty-bonus configuration. */
data class BonusSettings(
    val enabled: Boolean = false,
    val percent: Double = 0.0,
    val maxEarn: Long = 0,
)
