/*
 * Hosts a MapLibre MapView inside Compose and paints every marker on a Canvas laid over it,
 * projecting each pin's lat/lng to screen pixels at draw time. A single remembered GoMapState is
 * shared by the map callbacks, the lifecycle observer, the timer loops and the Canvas. Camera
 * listeners bump its camTick, and a 33 ms loop bumps glideTick, so the Canvas re-reads the
 * projection. Inputs are copied into that state on every recomposition, and AndroidView's update
 * hands them on through flush. Lifecycle events are forwarded to the MapView in order, and
 * disposal stops animation, releases the holder and destroys the view.
 */
package uz.gotaksi.navigator

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView

/**
 * MapLibre xaritasi (MapView) va uning ustida Compose Canvas'da chiziladigan
 * markerlar.
 */
@Composable
fun GoMapView(
    modifier: Modifier,
    pins: List<GoPin>,
    line: List<Pt>,
    fitKey: Any?,
    onTap: ((Pt) -> Unit)? = null,
    focusOffsetY: Float = 0f,
    night: Boolean = navNight(),
    fitLine: Boolean = true,
) {
    val ctx = LocalContext.current
    // The click listener is registered only once, so it reads this holder to call the newest onTap
    // rather than the first one.
    val tap = rememberUpdatedState(onTap)
    val st = remember { GoMapState() }

    // Keyed on Unit, so each load runs once when the composable enters and is not repeated on
    // recomposition.
    LaunchedEffect(Unit) { RoadData.load(ctx.applicationContext) }
    LaunchedEffect(Unit) { HouseData.load(ctx.applicationContext) }
    LaunchedEffect(Unit) { PoiData.load(ctx.applicationContext) }

    // Built once and kept across recompositions. Because the map lifecycle is driven by hand
    // through the observer below, onCreate is called here directly.
    val mapView = remember {
        MapLibre.getInstance(ctx)
        val v = MapView(ctx, MapLibreMapOptions.createFromAttributes(ctx, null).textureMode(true))
        @Suppress("DEPRECATION") v.onCreate(null)
        @Suppress("DEPRECATION") v.setMaximumFps(30)
        // The map arrives asynchronously, and st.map stays null until then, so the Canvas draws
        // nothing before this callback runs.
        v.getMapAsync { m ->
            st.map = m
            st.holder.map = m
            m.uiSettings.apply {
                isLogoEnabled = false; isCompassEnabled = false; isAttributionEnabled = true
            }
            @Suppress("DEPRECATION")
            m.cameraPosition = CameraPosition.Builder()
                .target(LatLng(UYCHI.lat, UYCHI.lng)).zoom(15.0).tilt(45.0).build()
            // Returns true, consuming the click, only when an onTap handler is set; with no
            // handler the click is passed on.
            m.addOnMapClickListener { ll ->
                tap.value?.invoke(Pt(ll.latitude, ll.longitude)) != null
            }
            // foydalanuvchi xaritani surgan vaqt
            m.addOnMoveListener(object : MapLibreMap.OnMoveListener {
                // Records the uptime of drag start and of each drag step; onMoveEnd leaves the
                // last value in place.
                override fun onMoveBegin(detector: MoveGestureDetector) { st.userMovedAt = SystemClock.uptimeMillis() }
                override fun onMove(detector: MoveGestureDetector) { st.userMovedAt = SystemClock.uptimeMillis() }
                override fun onMoveEnd(detector: MoveGestureDetector) {}
            })
            // kamera harakatida Canvas qayta chiziladi
            m.addOnCameraMoveListener { st.camTick.intValue++ }
            // kamera to'xtaganda daraxtlar yangilanadi, zoom >= 14 da uylar ham
            m.addOnCameraIdleListener {
                // Houses are refreshed only at zoom 14 or more. At zoom 13.5, for example, only
                // the trees are regenerated.
                st.camTick.intValue++; st.holder.maybeRegenTrees(v)
                @Suppress("DEPRECATION") val c = m.cameraPosition.target
                if (c != null && m.cameraPosition.zoom >= 14.0) {
                    st.holder.updateHouses(Pt(c.latitude, c.longitude))
                }
            }
            // Layers are added and state flushed only once the style has loaded. The night value
            // used is the one from the first composition, since this block runs once.
            st.holder.loadStyle(night, ctx, v) { style ->
                st.addLayers(style); st.flush(v); st.camTick.intValue++
            }
        }
        v
    }

    // birinchi emit o'tkazib yuboriladi, keyingilari kamerani markazlaydi
    LaunchedEffect(Unit) {
        // The first collected value is ignored, so a value already present when collection starts
        // does not move the camera; every later one does.
        var skip = true
        GoMapBus.recenter.collect {
            if (skip) { skip = false } else { st.recenter(mapView) }
        }
    }

    // feed/fit holatini sinxlash
    st.pins = pins; st.line = line
    st.focusOffsetY = focusOffsetY
    st.fitLine = fitLine
    // A refit is requested only when fitKey changes by equality; new line points under the same
    // key do not trigger a fit.
    if (st.fitKey != fitKey) { st.fitKey = fitKey; st.needFit = true }

    // lifecycle → MapView + animatsiya
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_START -> @Suppress("DEPRECATION") mapView.onStart()
                Lifecycle.Event.ON_RESUME -> {
                    @Suppress("DEPRECATION") mapView.onResume()
                    // Animation starts only after the MapView has resumed, and on pause it is
                    // stopped before the MapView pauses.
                    st.holder.startTicker(); st.startAnim()
                }
                Lifecycle.Event.ON_PAUSE -> { st.stopAnim(); st.holder.stopTicker(); @Suppress("DEPRECATION") mapView.onPause() }
                Lifecycle.Event.ON_STOP -> @Suppress("DEPRECATION") mapView.onStop()
                else -> {}
            }
        }
        lifecycle.addObserver(obs)
        // Animation is started here once, as well as on each ON_RESUME.
        st.startAnim()
        onDispose {
            lifecycle.removeObserver(obs)
            // Animation and holder resources are stopped before the MapView is destroyed; a map
            // left while started is paused and stopped first.
            st.stopAnim(); st.holder.release()
            @Suppress("DEPRECATION") if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onPause()
            @Suppress("DEPRECATION") if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStop()
            @Suppress("DEPRECATION") mapView.onDestroy()
        }
    }

    // ── Render ────────────────────────────────────────────────────────────
    // animatsiyali markerlar uchun kadr hisoblagichi
    val animFrame = androidx.compose.runtime.remember { mutableIntStateOf(0) }
    val hasAnim = pins.any { !it.frames.isNullOrEmpty() }
    // Advances every 140 ms only while some pin has frames; when hasAnim turns false the effect
    // restarts and the loop ends.
    LaunchedEffect(hasAnim) { if (hasAnim) while (true) { delay(140); animFrame.intValue++ } }
    // sirpanish bo'lsa har 33 ms da Canvas qayta chiziladi
    LaunchedEffect(Unit) { while (true) { delay(33); if (st.gliding) { st.gliding = false; st.glideTick.intValue++ } } }
    Box(modifier.clipToBounds()) {
        AndroidView(
            factory = { mapView },
            modifier = Modifier.matchParentSize(),
            update = { st.flush(it) },
        )
        // ── MapView ustidagi Compose canvas: barcha markerlar ────────────
        Canvas(Modifier.matchParentSize()) {
            // Reading these states ties the draw to them, so any tick triggers a redraw.
            st.camTick.intValue
            val fr = animFrame.intValue
            st.glideTick.intValue
            val map = st.map ?: return@Canvas
            val proj = map.projection
            val camBearing = map.cameraPosition.bearing.toFloat()

            // tik (upright) markerlar eng ustida chiziladi
            pins.sortedBy { if (it.upright) 1 else 0 }.forEach { p ->
                val glided = if (p.upright) null else st.glide(p)
                val pos = glided?.first ?: p.at
                val sp = proj.toScreenLocation(LatLng(pos.lat, pos.lng))
                // Frame index wraps by modulo; with fr = 7 and 3 frames it picks index 1. A null
                // frame falls back to p.image.
                val bm = p.frames?.takeIf { it.isNotEmpty() }?.let { it[fr % it.size] ?: p.image }
                    ?: p.image
                val w = bm.width.toFloat(); val h = bm.height.toFloat()
                // Pins more than one bitmap size outside the canvas are skipped.
                if (sp.x < -w || sp.y < -h || sp.x > size.width + w || sp.y > size.height + h) return@forEach
                val ib = st.imageOf(bm)
                if (p.upright || p.bottom) {
                    // The bottom edge sits on the point, shifted left by anchorX of the width;
                    // with w = 40 and anchorX = 0.5 the left edge is 20 px left.
                    drawImage(ib, Offset(sp.x - w * p.anchorX, sp.y - h))
                } else {
                    // Subtracts camera bearing so the marker keeps its map heading; heading 90
                    // with bearing 30 draws at 60 degrees.
                    val rot = (glided?.second ?: p.rotation) - camBearing
                    // marker o'z markazi atrofida buriladi
                rotate(rot, pivot = Offset(sp.x, sp.y)) {
                    drawImage(ib, Offset(sp.x - w / 2f, sp.y - h / 2f))
                }
                }
            }
        }
    }
}

/**
 * Thin wrapper that returns asImageBitmap of the receiver.
 */
internal fun Bitmap.asImageBitmapCompat(): ImageBitmap = this.asImageBitmap()
