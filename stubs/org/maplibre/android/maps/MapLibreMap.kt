// Stand-in for MapLibre's org.maplibre.android.maps.MapLibreMap (with UiSettings and Projection):
// no renderer; it keeps the camera, style and listeners. Camera changes apply at once, tell the
// move listeners and then, posted on the main thread, the idle listeners; the projection is Web
// Mercator (512 dp tiles) over the view's size, turned by the bearing.
package org.maplibre.android.maps

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.gestures.MoveGestureDetector

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }
    fun interface OnMapLongClickListener { fun onMapLongClick(point: LatLng): Boolean }
    fun interface OnCameraMoveListener { fun onCameraMove() }
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    interface OnMoveListener {
        fun onMoveBegin(detector: MoveGestureDetector)
        fun onMove(detector: MoveGestureDetector)
        fun onMoveEnd(detector: MoveGestureDetector)
    }

    private val main = Handler(Looper.getMainLooper())
    private val clickListeners = ArrayList<OnMapClickListener>()
    private val longClickListeners = ArrayList<OnMapLongClickListener>()
    private val moveListeners = ArrayList<OnMoveListener>()
    private val cameraMoveListeners = ArrayList<OnCameraMoveListener>()
    private val cameraIdleListeners = ArrayList<OnCameraIdleListener>()
    private var idlePosted = false

    val uiSettings = UiSettings()
    val projection = Projection()
    var style: Style? = null
        private set

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0, null)
        set(value) {
            field = CameraPosition(value.target ?: field.target, value.zoom.coerceIn(0.0, 25.5),
                value.tilt.coerceIn(0.0, 60.0), (value.bearing % 360 + 360) % 360, value.padding)
            cameraMoveListeners.toList().forEach { it.onCameraMove() }
            if (!idlePosted) {
                idlePosted = true
                main.post { idlePosted = false; cameraIdleListeners.toList().forEach { it.onCameraIdle() } }
            }
        }

    private fun moveCamera(update: CameraUpdate) { cameraPosition = update.getCameraPosition(this) }
    /**
     * Both easing and animating ignore durationMs and set the camera at once, where MapLibre moves
     * it over that time.
     */
    fun easeCamera(update: CameraUpdate, durationMs: Int = 300) = moveCamera(update)
    fun animateCamera(update: CameraUpdate, durationMs: Int = 300) = moveCamera(update)

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded? = null) {
        val st = builder.build()
        style = null
        main.post {
            style = st
            callback?.onStyleLoaded(st)
        }
    }

    fun addOnMapClickListener(l: OnMapClickListener) { clickListeners += l }
    fun addOnMapLongClickListener(l: OnMapLongClickListener) { longClickListeners += l }
    fun addOnMoveListener(l: OnMoveListener) { moveListeners += l }
    fun addOnCameraMoveListener(l: OnCameraMoveListener) { cameraMoveListeners += l }
    fun addOnCameraIdleListener(l: OnCameraIdleListener) { cameraIdleListeners += l }

    /** A tap at a point, as the view's gestures report it: listeners in order until one consumes it. */
    fun performClick(p: LatLng): Boolean = clickListeners.toList().any { it.onMapClick(p) }
    fun performLongClick(p: LatLng): Boolean = longClickListeners.toList().any { it.onMapLongClick(p) }

    internal fun move(detector: MoveGestureDetector, phase: Int, dx: Float = 0f, dy: Float = 0f) {
        when (phase) {
            0 -> moveListeners.toList().forEach { it.onMoveBegin(detector) }
            1 -> {
                val c = projection.toScreenLocation(cameraPosition.target!!)
                cameraPosition = CameraPosition.Builder(cameraPosition)
                    .target(projection.fromScreenLocation(PointF(c.x + dx, c.y + dy))).build()
                moveListeners.toList().forEach { it.onMove(detector) }
            }
            else -> moveListeners.toList().forEach { it.onMoveEnd(detector) }
        }
    }

    /** The camera that shows the bounds inside the view less the padding (left, top, right, bottom). */
    fun getCameraForLatLngBounds(bounds: LatLngBounds, padding: IntArray): CameraPosition? {
        val w = view.width - padding[0] - padding[2]; val h = view.height - padding[1] - padding[3]
        if (w <= 0 || h <= 0) return null
        val x0 = mx(bounds.lonWest); val x1 = mx(bounds.lonEast)
        val y0 = my(bounds.latNorth); val y1 = my(bounds.latSouth)
        val scale = min(w / ((x1 - x0) * 512 * density()), h / ((y1 - y0) * 512 * density()))
        // Bearing and tilt come back as 0; MapLibre's overload without them keeps the map's
        // current bearing and tilt.
        return CameraPosition(LatLng(lat((y0 + y1) / 2), lng((x0 + x1) / 2)), log2(scale).coerceIn(0.0, 25.5),
            0.0, 0.0, padding.map { it.toDouble() }.toDoubleArray())
    }

    private fun density() = view.resources.displayMetrics.density.toDouble()
    private fun mx(lng: Double) = (lng + 180) / 360
    private fun my(lat: Double) = Math.toRadians(lat).let { (1 - ln(tan(it) + 1 / cos(it)) / PI) / 2 }
    private fun lng(x: Double) = x * 360 - 180
    private fun lat(y: Double) = Math.toDegrees(atan(kotlin.math.sinh(PI * (1 - 2 * y))))

    inner class Projection {
        private fun worldPx() = 512 * 2.0.pow(cameraPosition.zoom) * density()
        private fun centre(): PointF {
            val p = cameraPosition.padding ?: DoubleArray(4)
            return PointF(((p[0] + view.width - p[2]) / 2).toFloat(), ((p[1] + view.height - p[3]) / 2).toFloat())
        }
        fun toScreenLocation(ll: LatLng): PointF {
            val t = cameraPosition.target ?: LatLng()
            val dx = (mx(ll.longitude) - mx(t.longitude)) * worldPx()
            val dy = (my(ll.latitude) - my(t.latitude)) * worldPx()
            val b = Math.toRadians(-cameraPosition.bearing); val c = centre()
            return PointF((c.x + dx * cos(b) - dy * sin(b)).toFloat(), (c.y + dx * sin(b) + dy * cos(b)).toFloat())
        }
        fun fromScreenLocation(p: PointF): LatLng {
            val t = cameraPosition.target ?: LatLng(); val c = centre()
            val b = Math.toRadians(cameraPosition.bearing)
            val sx = p.x - c.x; val sy = p.y - c.y
            val dx = sx * cos(b) - sy * sin(b); val dy = sx * sin(b) + sy * cos(b)
            return LatLng(lat(my(t.latitude) + dy / worldPx()), lng(mx(t.longitude) + dx / worldPx()))
        }
    }
}

/**
 * These flags are only stored; with nothing drawn they hide no logo, compass or attribution as
 * MapLibre's would.
 */
class UiSettings {
    var isLogoEnabled = true
    var isCompassEnabled = true
    var isAttributionEnabled = true
}
