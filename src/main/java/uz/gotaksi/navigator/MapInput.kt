package uz.gotaksi.navigator

/**
 * All the state the map needs, gathered into one value.
 */
data class MapInput(
    val me: Pt?, val heading: Float, val route: NavRoute?, val passedAlong: Double,
    val dest: Pt?, val following: Boolean, val navigating: Boolean, val speedKmh: Int,
    val nextAlong: Double?, val nextTurn: Int,
    val blink: Int? = null
)
