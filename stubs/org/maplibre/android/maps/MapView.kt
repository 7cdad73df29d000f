// Stand-in for MapLibre's org.maplibre.android.maps.MapView (and MapLibreMapOptions): a plain View
// that draws nothing (the native renderer can't load here). Touches go through the real MapLibre
// gestures library (tap, long press, drag) to the map's listeners.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.gestures.AndroidGesturesManager
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.gestures.StandardGestureDetector

fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }

class MapLibreMapOptions {
    fun textureMode(on: Boolean) = this
    companion object {
        @JvmStatic fun createFromAttributes(context: Context, attrs: AttributeSet? = null) = MapLibreMapOptions()
    }
}

class MapView(context: Context, options: MapLibreMapOptions = MapLibreMapOptions()) : View(context) {
    private val map = MapLibreMap(this)
    private var destroyed = false

    private val gestures = AndroidGesturesManager(context).apply {
        setStandardGestureListener(object : StandardGestureDetector.SimpleStandardOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent) = map.performClick(at(e))
            override fun onLongPress(e: MotionEvent) { map.performLongClick(at(e)) }
        })
        setMoveGestureListener(object : MoveGestureDetector.OnMoveGestureListener {
            override fun onMoveBegin(d: MoveGestureDetector): Boolean { map.move(d, 0); return true }
            override fun onMove(d: MoveGestureDetector, dx: Float, dy: Float): Boolean { map.move(d, 1, dx, dy); return true }
            override fun onMoveEnd(d: MoveGestureDetector, vx: Float, vy: Float) = map.move(d, 2)
        })
    }

    private fun at(e: MotionEvent): LatLng = map.projection.fromScreenLocation(PointF(e.x, e.y))

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { if (!destroyed) callback.onMapReady(map) }
    }

    /**
     * Lifecycle calls and setMaximumFps do nothing; only onDestroy counts, and it only keeps a
     * pending getMapAsync callback from firing. MapLibre's drive its native renderer.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() { destroyed = true }
    fun setMaximumFps(fps: Int) {}

    override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event) || true
}
