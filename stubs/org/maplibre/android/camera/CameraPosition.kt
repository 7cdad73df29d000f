// Stand-in for MapLibre's org.maplibre.android.camera.CameraPosition, CameraUpdate and
// CameraUpdateFactory: camera values the stand-in map keeps and reports back.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/**
 * Unlike MapLibre's CameraPosition, which compares its fields in equals, this is a plain class, so
 * two positions with the same values are not equal.
 */
class CameraPosition(
    @JvmField val target: LatLng?, @JvmField val zoom: Double, @JvmField val tilt: Double,
    @JvmField val bearing: Double, @JvmField val padding: DoubleArray?,
) {
    class Builder() {
        private var target: LatLng? = null
        private var zoom = 0.0; private var tilt = 0.0; private var bearing = 0.0
        private var padding: DoubleArray? = null
        constructor(from: CameraPosition?) : this() {
            if (from != null) { target = from.target; zoom = from.zoom; tilt = from.tilt; bearing = from.bearing; padding = from.padding }
        }
        fun target(t: LatLng?) = apply { target = t }
        fun zoom(z: Double) = apply { zoom = z }
        fun tilt(t: Double) = apply { tilt = t }
        fun bearing(b: Double) = apply { bearing = b }
        fun padding(left: Double, top: Double, right: Double, bottom: Double) =
            apply { padding = doubleArrayOf(left, top, right, bottom) }
        fun build() = CameraPosition(target, zoom, tilt, bearing, padding)
    }
}

/** A camera change, resolved against the map's current camera. */
fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic fun newCameraPosition(p: CameraPosition) = CameraUpdate { p }
    @JvmStatic fun newLatLngZoom(t: LatLng, zoom: Double) =
        CameraUpdate { CameraPosition.Builder(it.cameraPosition).target(t).zoom(zoom).build() }
    @JvmStatic fun zoomBy(amount: Double) =
        CameraUpdate { CameraPosition.Builder(it.cameraPosition).zoom(it.cameraPosition.zoom + amount).build() }
    @JvmStatic fun tiltTo(tilt: Double) =
        CameraUpdate { CameraPosition.Builder(it.cameraPosition).tilt(tilt).build() }
}
