// Stand-in for MapLibre's org.maplibre.android.geometry.LatLng and LatLngBounds (plain values).
package org.maplibre.android.geometry

/**
 * Any value is kept; MapLibre's LatLng throws on NaN or on latitudes beyond ±90.
 */
data class LatLng(var latitude: Double = 0.0, var longitude: Double = 0.0)

class LatLngBounds(val latNorth: Double, val lonEast: Double, val latSouth: Double, val lonWest: Double) {
    class Builder {
        private val points = ArrayList<LatLng>()
        fun include(p: LatLng): Builder { points += p; return this }
        fun build(): LatLngBounds {
            require(points.size >= 2) { "Cannot create a LatLngBounds from less than 2 points" }
            return LatLngBounds(points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude })
        }
    }
}
