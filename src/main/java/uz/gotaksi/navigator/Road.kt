package uz.gotaksi.navigator

/** Yo'l: OSM turi, sinf, qatorlar soni va kengligi, bir tomonlama, tezlik chegarasi, geometriya, nom. */
class Road(
    val hw: String,
    val cls: String,
    val lanes: Int,
    val laneW: Double,
    val oneway: Boolean,
    val maxspeed: Int,
    val lat: DoubleArray,
    val lng: DoubleArray,
    val name: String,
) {
    /** Yo'lning to'liq kengligi (m). */
    val width: Double get() = lanes * laneW
}
