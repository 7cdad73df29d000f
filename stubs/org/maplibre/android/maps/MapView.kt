// Stand-in for MapLibre's org.maplibre.android.maps.MapView (and MapLibreMapOptions): a plain View.
// Touches go through the real MapLibre gestures library (tap, long press, drag) to the map's
// listeners; onDraw paints the style's background and its GeoJSON lines in their set colours,
// in place of the native renderer that can't load here.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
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
import org.maplibre.android.style.layers.BackgroundLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.maplibre.geojson.MultiLineString
import org.maplibre.geojson.Point

fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }

class MapLibreMapOptions {
    var textureMode = false
        private set
    fun textureMode(on: Boolean) = apply { textureMode = on }
    companion object {
        @JvmStatic fun createFromAttributes(context: Context, attrs: AttributeSet? = null) = MapLibreMapOptions()
    }
}

class MapView(context: Context, val options: MapLibreMapOptions = MapLibreMapOptions()) : View(context) {
    private val map = MapLibreMap(this)
    private var destroyed = false
    var maximumFps = 60
        private set
    var state = "new"
        private set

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

    fun onCreate(savedInstanceState: Bundle?) { state = "created" }
    fun onStart() { state = "started" }
    fun onResume() { state = "resumed" }
    fun onPause() { state = "paused" }
    fun onStop() { state = "stopped" }
    fun onDestroy() { state = "destroyed"; destroyed = true }
    fun setMaximumFps(fps: Int) { maximumFps = fps }

    override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event) || true

    override fun onDraw(canvas: Canvas) {
        val style = map.style ?: return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        for (layer in style.layers) {
            if (layer.getVisibility().value == "none") continue
            val color = (layer.properties[if (layer is LineLayer) "line-color" else "background-color"] as? String)
                ?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: continue
            if (layer is BackgroundLayer) { canvas.drawColor(color); continue }
            if (layer !is LineLayer) continue
            val src = style.getSourceAs<GeoJsonSource>(layer.sourceId ?: continue) ?: continue
            paint.color = color; paint.style = Paint.Style.STROKE
            paint.strokeWidth = ((layer.properties["line-width"] as? Number)?.toFloat() ?: 2f) * resources.displayMetrics.density
            for (f in src.querySourceFeatures()) {
                val lines: List<List<Point>> = when (val g = f.geometry()) {
                    is LineString -> listOf(g.coordinates())
                    is MultiLineString -> g.coordinates()
                    else -> emptyList()
                }
                for (line in lines) line.zipWithNext { a, b ->
                    val p = map.projection.toScreenLocation(LatLng(a.latitude(), a.longitude()))
                    val q = map.projection.toScreenLocation(LatLng(b.latitude(), b.longitude()))
                    canvas.drawLine(p.x, p.y, q.x, q.y, paint)
                }
            }
        }
    }
}
