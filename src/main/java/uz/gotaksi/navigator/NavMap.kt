/*
 * Shows a MapLibre map inside Compose and keeps it in step with the caller's navigation state. One
 * MapView and one MapHolder are created per composition and kept across recompositions. Map
 * listeners report long presses, taps on cameras or POIs, manual drags and the camera centre back
 * through callbacks that always point at the latest lambdas. The host lifecycle drives the map's
 * start, resume, pause and stop and a ticker in the holder, and disposal releases both. Each
 * update pass pushes style, colours, marks, zoom requests and a MapInput snapshot into the holder.
 */
package uz.gotaksi.navigator

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.offline.OfflineManager

private const val SHOW_TREES = false

/** Uychi — joylashuv bo'lmasa boshlang'ich nuqta */
val UYCHI = Pt(41.0304, 71.8514)

// Chiziq naqshining animatsiya kadrlari
private val ANT = arrayOf(
    arrayOf(0f, 4f, 3f),
    arrayOf(0.5f, 4f, 2.5f),
    arrayOf(1f, 4f, 2f),
    arrayOf(1.5f, 4f, 1.5f),
    arrayOf(2f, 4f, 1f),
    arrayOf(2.5f, 4f, 0.5f),
    arrayOf(3f, 4f, 0f),
    arrayOf(0f, 0.5f, 3f, 3.5f),
    arrayOf(0f, 1f, 3f, 3f),
    arrayOf(0f, 1.5f, 3f, 2.5f),
    arrayOf(0f, 2f, 3f, 2f),
    arrayOf(0f, 2.5f, 3f, 1.5f),
    arrayOf(0f, 3f, 3f, 1f),
    arrayOf(0f, 3.5f, 3f, 0.5f),
)

/**
 * Most parameters are only read in the update block, so new values reach the map on recomposition.
 * premiumCar is read only when the holder is first created.
 */
@Composable
fun NavMap(
    modifier: Modifier,
    me: Pt?,
    heading: Float,
    route: NavRoute?,
    passedAlong: Double,
    dest: Pt?,
    following: Boolean,
    navigating: Boolean,
    speedKmh: Int,
    nextAlong: Double? = null,
    nextTurn: Int = 0,
    night: Boolean = false,
    onLongPress: (Pt) -> Unit,
    onUserMove: () -> Unit,
    onPoiTap: (Poi) -> Unit = {},
    onCenter: (Pt) -> Unit = {},
    onCamTap: (Pt) -> Unit = {},
    routeColor: String = "#22C55E",
    routeGlow: String = "#00D66B",
    marks: List<Pair<String, Pt>> = emptyList(),
    premiumCar: Boolean = false,
    zoomReq: Pair<Int, Double>? = null,
    cams: List<Pt> = emptyList(),
    blink: Int? = null,
    flat: Boolean = false,
) {
    // Listeners are attached once inside getMapAsync, so they call through these holders to reach
    // the current lambdas rather than the ones from the first composition.
    val curLongPress = rememberUpdatedState(onLongPress)
    val curPoiTap = rememberUpdatedState(onPoiTap)
    val curCamTap = rememberUpdatedState(onCamTap)
    val curCenter = rememberUpdatedState(onCenter)
    val curMoved = rememberUpdatedState(onUserMove)

    val ctx = LocalContext.current
    val holder = remember { MapHolder().also { it.premiumCar = premiumCar } }

    // Yo'llar fonini yuklash
    LaunchedEffect(Unit) { RoadData.load(ctx.applicationContext) }
    // Uylar fonini yuklash
    LaunchedEffect(Unit) { HouseData.load(ctx.applicationContext) }
    // A change in this version reloads the style in the update block below, so newly loaded road
    // data appears on the map.
    val roadVer by RoadData.version.collectAsState()
    LaunchedEffect(Unit) { PoiData.load(ctx.applicationContext) }

    // The view is built once per composition. MapLibre must be initialised before MapView is
    // constructed.
    val mapView = remember {
        // MapLibre MapView yaratilishidan oldin ishga tushiriladi
        MapLibre.getInstance(ctx)
        // Ambient kesh hajmi — 200 MB; xato bo'lsa e'tiborsiz
        @Suppress("SwallowedException")
        try {
            // 200L * 1024 * 1024 is 209,715,200 bytes. A failure here, or in the callback, is
            // ignored and the map still gets created.
            OfflineManager.getInstance(ctx).setMaximumAmbientCacheSize(200L * 1024 * 1024,
                object : org.maplibre.android.offline.OfflineManager.FileSourceCallback {
                    override fun onSuccess() = Unit
                    override fun onError(message: String) = Unit
                })
        } catch (@Suppress("TooGenericExceptionCaught") t: Throwable) { /* e'tiborsiz */ }
        MapView(
            ctx,
            MapLibreMapOptions.createFromAttributes(ctx, null)
                // TextureView rejimi
                .textureMode(true),
        ).apply {
            // The MapView gets onCreate here because the lifecycle observer below forwards only
            // start, resume, pause, stop and destroy.
            onCreate(null)
            // Kadr tezligi 45 fps bilan cheklanadi
            setMaximumFps(45)
            getMapAsync { map ->
                holder.map = map
                map.uiSettings.apply {
                    isLogoEnabled = false
                    isAttributionEnabled = true
                    isCompassEnabled = false
                }
                // The camera is placed at the user's position at zoom 16.5 if one is known.
                // Otherwise it uses UYCHI at 15.5. Both use a 45° tilt.
                val start = me ?: UYCHI
                map.cameraPosition = CameraPosition.Builder()
                    .target(LatLng(start.lat, start.lng))
                    .zoom(if (me != null) 16.5 else 15.5)
                    .tilt(45.0)
                    .build()

                // Uzoq bosish — bosilgan nuqtani uzatish
                map.addOnMapLongClickListener { p ->
                    curLongPress.value(Pt(p.latitude, p.longitude)); true
                }
                // Bir tap: avval kamera/POI chizmasini tekshirish
                map.addOnMapClickListener { ll ->
                    holder.camAt(ll)?.let { curCamTap.value(it); return@addOnMapClickListener true }
                    // A camera hit takes priority over a POI. Returning false when neither is hit
                    // lets the map handle the tap as usual.
                    holder.poiAt(ll)?.let { curPoiTap.value(it); return@addOnMapClickListener true }
                    false
                }
                // Qo'lda surish boshlanganda xabar berish
                map.addOnMoveListener(object : MapLibreMap.OnMoveListener {
                    // Only the start of a drag gesture is reported, once per gesture. Camera moves
                    // made by code don't start this gesture.
                    override fun onMoveBegin(detector: org.maplibre.android.gestures.MoveGestureDetector) =
                        curMoved.value()
                    override fun onMove(detector: org.maplibre.android.gestures.MoveGestureDetector) {}
                    override fun onMoveEnd(detector: org.maplibre.android.gestures.MoveGestureDetector) {}
                })

                // Kamera to'xtaganda — daraxtlarni qayta hisoblash
                map.addOnCameraIdleListener {
                    holder.maybeRegenTrees(this)
                    // Uylar faqat zoom >= 14 da yangilanadi
                    map.cameraPosition.target?.let { t ->
                        if (map.cameraPosition.zoom >= 14.0)
                            // Below zoom 14 the houses are left as they are, so zooming out
                            // doesn't trigger a reload.
                            holder.updateHouses(Pt(t.latitude, t.longitude))
                    }
                    // Markaz nuqtasini uzatish
                    map.cameraPosition.target?.let { t ->
                        curCenter.value(Pt(t.latitude, t.longitude))
                    }
                }
                // The style is loaded only after the map exists. The update block checks
                // holder.map so it doesn't restyle before this point.
                holder.loadStyle(night, ctx, this)
            }
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new owner removes the old observer and disposes before a new
    // one is attached.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                // The ticker starts only after the map resumes and stops before the map pauses, so
                // it only ticks while the map is resumed.
                Lifecycle.Event.ON_RESUME -> { mapView.onResume(); holder.startTicker() }
                Lifecycle.Event.ON_PAUSE -> { holder.stopTicker(); mapView.onPause() }
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> {}
            }
        }
        lifecycle.addObserver(obs)
        // The holder is released before onDestroy, while the map it refers to is still alive; a
        // map left while started is paused and stopped first.
        onDispose {
            lifecycle.removeObserver(obs)
            holder.release()
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onPause()
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStop()
            mapView.onDestroy()
        }
    }

    // The factory returns the view that was already remembered. The update block runs on every
    // recomposition that changes the values it reads.
    AndroidView(
        factory = { mapView },
        modifier = modifier,
        update = { mv ->
            val input = MapInput(
                me, heading, route, passedAlong, dest, following, navigating,
                speedKmh, nextAlong, nextTurn, blink,
            )
            val map = holder.map
            if (map != null && holder.night != night) {
                // A night change takes priority. In that branch roadVer is not copied, so a
                // pending road version still reloads the style on a later pass.
                holder.loadStyle(night, ctx, mv)
            } else if (map != null && holder.roadVer != roadVer) {
                // Yo'l ma'lumoti yangilandi — uslubni qayta yukla
                holder.roadVer = roadVer
                holder.loadStyle(night, ctx, mv)
            }
            holder.setRouteColors(routeColor, routeGlow)
            holder.setMarks(marks, me, routeColor, ctx)
            holder.setCams(cams)
            holder.setFlat(flat)
            // Tugmali zoom — har bir so'rov bir marta bajariladi
            if (zoomReq != null && zoomReq.first != holder.zoomId) {
                // zoomReq.first acts as a request id. Repeating the same pair on recomposition
                // zooms only once, and a new id with the same delta zooms again.
                holder.zoomId = zoomReq.first
                holder.map?.animateCamera(CameraUpdateFactory.zoomBy(zoomReq.second), 300)
            }
            if (input != holder.input) {
                holder.input = input
                if (holder.ready) holder.apply(input, mv)
            }
        },
    )
}

/**
 * A throwaway MapHolder is used only to build the style bitmaps for the chosen theme. No map is
 * attached to it.
 */
fun navStyleImages(ctx: Context, night: Boolean): List<Pair<String, android.graphics.Bitmap>> =
    MapHolder().styleImages(ctx, night)

/** Piyoda o'tish joyi belgisi (zebra). */
fun pedIcon(scale: Float): android.graphics.Bitmap {
    // At scale 2, s is 40 px and stripes are 4.8 px wide. They start at x = 8, 17.6 and 27.2, and
    // stop before 32 (0.8 of s).
    val s = (20f * scale).toInt()
    val bmp = android.graphics.Bitmap.createBitmap(s, s, android.graphics.Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    p.color = android.graphics.Color.WHITE
    c.drawRoundRect(0f, 0f, s.toFloat(), s.toFloat(), 4f * scale, 4f * scale, p)
    p.color = 0xFF1E6BFF.toInt()
    // The blue fill is inset 1.5·scale, leaving a white rim from the first rounded rectangle.
    c.drawRoundRect(1.5f * scale, 1.5f * scale, s - 1.5f * scale, s - 1.5f * scale,
        3f * scale, 3f * scale, p)
    p.color = android.graphics.Color.WHITE
    val e = s * 0.12f
    var x = s * 0.2f
    while (x < s * 0.8f) {
        c.drawRect(x, s * 0.25f, x + e, s * 0.75f, p)
        x += e * 2f
    }
    return bmp
}

/** Yo'nalish ko'rsatuvchi strelochka. */
fun chevIcon(scale: Float): android.graphics.Bitmap {
    // Both sides are truncated to whole pixels. At scale 1.5, for example, the bitmap is 33×30.
    val w = (22f * scale).toInt(); val h = (20f * scale).toInt()
    val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    p.color = android.graphics.Color.WHITE
    val path = android.graphics.Path().apply {
        // The fourth point (0.35w, mid-height) pulls the back edge inward into a notch, giving an
        // arrowhead that points right.
        moveTo(w * 0.15f, h * 0.1f); lineTo(w * 0.9f, h * 0.5f); lineTo(w * 0.15f, h * 0.9f)
        lineTo(w * 0.35f, h * 0.5f); close()
    }
    c.drawPath(path, p)
    return bmp
}
/**
 * Moves a point on a flat-earth approximation. At latitude 41, 100 m at bearing 0 adds about
 * 0.000905° latitude, and 100 m at bearing 90 adds about 100 / (111,320 × 0.755) ≈ 0.00119°
 * longitude.
 */
fun offsetPt(p: Pt, bearingDeg: Double, meters: Double): Pt {
    val r = Math.toRadians(bearingDeg)
    val dLat = meters * Math.cos(r) / 110_540.0
    val dLng = meters * Math.sin(r) / (111_320.0 * Math.cos(Math.toRadians(p.lat)))
    return Pt(p.lat + dLat, p.lng + dLng)
}
