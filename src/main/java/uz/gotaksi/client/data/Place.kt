/*
 * Address with coordinates, where hasCoords is false only when both are exactly 0.0, the defaults.
 */
package uz.gotaksi.client.data

data class Place(val address: String = "", val lat: Double = 0.0, val lng: Double = 0.0) {
    val hasCoords get() = lat != 0.0 || lng != 0.0
}
