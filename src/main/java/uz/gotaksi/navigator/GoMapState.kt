/*
 * Holds the MapLibre map, style and view references together with pin and route data, and pushes
 * that data onto the map. addLayers must run for each newly loaded style before flush does
 * anything, because flush needs the style and the "go-line" source it creates. flush then rewrites
 * the line source only when the route signature changes, and either fits the camera once (needFit)
 * or follows the single fit pin. recenter and follow share followAt and userMovedAt. glide keeps a
 * per-id smoothed position and heading, and a main-looper runnable swaps the anim layer's icon
 * every 140 ms.
 */
package uz.gotaksi.navigator

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.ImageBitmap
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * GoMapState — xarita holati: MapLibre obyektlari, pinlar, marshrut chizig'i,
 * kamera va kadrli animatsiya.
 *
 * [flush] `pins`/`line` ni o'qiydi, marshrut o'zgargan bo'lsa source'ni
 * yangilaydi va kamerani moslaydi yoki kuzatadi.
 */
class GoMapState {

    /** MapLibre obyektlari. */
    var map: MapLibreMap? = null
    private var view: MapView? = null
    var style: Style? = null

    val holder = MapHolder().apply { animateSignals = false }

    /** Kamera bloki. */
    val camTick = mutableIntStateOf(0)
    /**
     * An uptime-millis timestamp: follow stays idle for 15 s after it, and recenter sets it to 0
     * so following can resume at once.
     */
    var userMovedAt: Long = 0
    /**
     * The last point the camera was eased to; follow ignores pin moves under 20 (by Geo.dist) from
     * it.
     */
    private var followAt: Pt? = null
    /**
     * One-shot flag: flush clears it only once the view has a non-zero width, so a fit requested
     * before layout waits for the next flush.
     */
    var needFit: Boolean = true
    /**
     * Set to null by addLayers so the next flush refills the fresh style's empty line source.
     */
    private var lastSig: String? = null

    /** Pin / marshrut ma'lumoti. */
    var pins: List<GoPin> = emptyList()
    var line: List<Pt> = emptyList()
    var focusOffsetY: Float = 0f   // pastki padding uchun ekran balandligi ulushi
    var fitLine: Boolean = true    // fit'da marshrut chizig'ini ham hisobga olish
    var fitKey: Any? = Unit

    /** Glide: har pin uchun ko'rsatilgan (silliq) holat — lat, lng, burilish. */
    private val shown = HashMap<String, Triple<Double, Double, Float>>()
    val glideTick = mutableIntStateOf(0)
    /**
     * glide only ever sets this to true.
     */
    var gliding: Boolean = false

    /** Bitmap → ImageBitmap kesh. */
    private val imgCache = WeakHashMap<Bitmap, WeakReference<ImageBitmap>>()

    /**
     * Cleared whenever a new style is attached.
     */
    private val images = HashMap<String, Bitmap>()

    /**
     * Weak keys let an entry go once its Bitmap is unreachable; the value is held weakly too, as it
     * holds its Bitmap, so a lookup converts again once the last ImageBitmap is gone.
     */
    fun imageOf(b: Bitmap): ImageBitmap =
        imgCache[b]?.get() ?: b.asImageBitmapCompat().also { imgCache[b] = WeakReference(it) }

    /** Manba + qatlamlarni qo'shish — qatlam Z-tartibi chiziq → pinlar → animatsiya. */
    fun addLayers(style: Style) {
        this.style = style
        images.clear()
        style.addSource(GeoJsonSource("go-line"))
        style.addSource(GeoJsonSource("go-pins"))
        // Layers stack in the order they are added: the 10-wide casing under the 7-wide fill
        // leaves a 1.5 border on each side.
        style.addLayer(
            LineLayer("go-line-casing", "go-line").withProperties(
                PropertyFactory.lineColor("#0B7A3E"),
                PropertyFactory.lineWidth(10f),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
            )
        )
        style.addLayer(
            LineLayer("go-line-fill", "go-line").withProperties(
                PropertyFactory.lineColor("#00D66B"),
                PropertyFactory.lineWidth(7f),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
            )
        )
        // Flat pins (up == false) rotate and tilt with the map; image, rotation, anchor and offset
        // come from each feature's properties.
        style.addLayer(
            SymbolLayer("go-pins-flat", "go-pins")
                .withFilter(Expression.eq(Expression.get("up"), false))
                .withProperties(
                    PropertyFactory.iconImage(Expression.get("img")),
                    PropertyFactory.iconRotate(Expression.get("rot")),
                    PropertyFactory.iconAnchor(Expression.get("anchor")),
                    PropertyFactory.iconOffset(Expression.get("off")),
                    PropertyFactory.iconRotationAlignment("map"),
                    PropertyFactory.iconPitchAlignment("map"),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                )
        )
        // Upright pins stay facing the screen; anim pins are excluded so they are not drawn twice.
        style.addLayer(
            SymbolLayer("go-pins-up", "go-pins")
                .withFilter(
                    Expression.all(
                        Expression.eq(Expression.get("up"), true),
                        Expression.eq(Expression.get("anim"), false)
                    )
                )
                .withProperties(
                    PropertyFactory.iconImage(Expression.get("img")),
                    PropertyFactory.iconAnchor(Expression.get("anchor")),
                    PropertyFactory.iconOffset(Expression.get("off")),
                    PropertyFactory.iconRotationAlignment("viewport"),
                    PropertyFactory.iconPitchAlignment("viewport"),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                )
        )
        // Uses a fixed image name instead of per-feature "img", since step rewrites this property
        // each frame; kept in a field for that.
        animLayer = SymbolLayer("go-pins-anim", "go-pins")
            .withFilter(Expression.eq(Expression.get("anim"), true))
            .withProperties(
                PropertyFactory.iconImage("anim-f0"),
                PropertyFactory.iconAnchor("bottom"),
                PropertyFactory.iconRotationAlignment("viewport"),
                PropertyFactory.iconPitchAlignment("viewport"),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
            )
        style.addLayer(animLayer!!)
        // With animFrames null, step finds size 0 and leaves the frame unchanged.
        lastSig = null
        animFrames = null
    }

    /** Marshrut o'zgargan bo'lsa source'ni yangilaydi, so'ng kamerani moslaydi yoki kuzatadi. */
    fun flush(v: MapView) {
        view = v
        // Nothing is drawn or moved until both the map and the style are set.
        val m = map ?: return
        val st = style ?: return
        // Only the point count and the endpoints form the signature: three points from (41.3,
        // 69.2) to (41.4, 69.3) give "341.369.241.469.3". Interior changes with the same count and
        // ends do not re-push the line.
        val sig = "${line.size}${line.firstOrNull()?.let { "${it.lat}${it.lng}" } ?: ""}${line.lastOrNull()?.let { "${it.lat}${it.lng}" } ?: ""}"
        if (sig != lastSig) {
            lastSig = sig
            (st.getSourceAs<GeoJsonSource>("go-line"))?.let {
                // Fewer than two points yields an empty collection, which clears any drawn route.
                val feats = if (line.size >= 2)
                    listOf(Feature.fromGeometry(
                        LineString.fromLngLats(line.map { p -> Point.fromLngLat(p.lng, p.lat) })))
                else emptyList()
                it.setGeoJson(FeatureCollection.fromFeatures(feats))
            }
        }
        if (needFit && v.width > 0) {
            needFit = false
            fit(m, v)
            // Seeds followAt with the single fit pin so follow does not ease straight back to it;
            // with zero or several fit pins it stays null.
            followAt = pins.filter { it.inFit }.singleOrNull()?.at
        } else {
            follow(m, v)
        }
    }

    /** "Fit" — fit'dagi pinlar (va marshrut) ko'rinadigan qilib kamerani joylaydi. */
    private fun fit(m: MapLibreMap, v: MapView) {
        val fitPins = pins.filter { it.inFit }
        // distinct merges duplicates, so two fit pins on one spot with no line take the
        // single-point branch.
        val pts = (fitPins.map { it.at } + (if (fitLine) line else emptyList())).distinct()
        // Order is left, top, right, bottom. Height 2000 px, focusOffsetY 0.25, density 2.5 gives
        // 1000 + 180 = 1180 bottom; at 0.4 it would be 1780, capped at 1320.
        val pads = run {
            val dp = v.resources.displayMetrics.density
            intArrayOf(
                (56 * dp).toInt(), (120 * dp).toInt(), (56 * dp).toInt(),
                // pastki padding ekran balandligining 66% idan oshmaydi
                (v.height * focusOffsetY * 2f + 72 * dp).toInt().coerceAtMost((v.height * 0.66f).toInt())
            )
        }
        // Any exception while building the bounds or camera is swallowed and the camera stays put.
        if (pts.size >= 2) runCatching {
            val cam = m.getCameraForLatLngBounds(
                LatLngBounds.Builder().apply { for (p in pts) include(LatLng(p.lat, p.lng)) }.build(),
                pads
            )
            // Zoom 16.2 becomes 15.75; 17.8 becomes 17.35, then capped to 17.0.
            if (cam != null) m.easeCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                        .target(cam.target)
                        // 0.45 zoom orqaga, 17 dan oshmaydi. tilt = 45°.
                        .zoom((cam.zoom - 0.45).coerceAtMost(17.0))
                        .tilt(TILT).bearing(0.0)
                        .padding(pads[0].toDouble(), pads[1].toDouble(), pads[2].toDouble(), pads[3].toDouble())
                        .build()
                ), 700)
        }
        else if (pts.size == 1) {
            // A lone point gets a fixed 17.2 zoom, above the 17 cap of the multi-point branch; no
            // points means no move.
            m.easeCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                        .target(LatLng(pts[0].lat, pts[0].lng)).zoom(17.2).tilt(TILT).bearing(0.0)
                        .padding(pads[0].toDouble(), pads[1].toDouble(), pads[2].toDouble(), pads[3].toDouble())
                        .build()
                ), 700)
        }
    }

    /** Tugma: "markazga qaytarish". */
    fun recenter(v: MapView) {
        userMovedAt = 0
        followAt = null
        val m = map ?: return
        // Takes the first fit pin, unlike flush and follow, which need exactly one.
        val fitPin = pins.firstOrNull { it.inFit }
        if (fitPin != null) {
            fitPin.at.let { p ->
                followAt = p
                // Building from the current position keeps bearing and padding; only target, zoom
                // and tilt change.
                m.easeCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder(m.cameraPosition)
                            .target(LatLng(p.lat, p.lng)).zoom(17.2).tilt(TILT).build()
                    ), 700)
            }
        }
    }

    /**
     * Moves only the target, keeping the user's zoom, tilt and bearing.
     */
    private fun follow(m: MapLibreMap, v: MapView) {
        // While a route is shown and fitLine is on, following is off entirely.
        if (fitLine && line.isNotEmpty()) return
        val fit = pins.filter { it.inFit }.singleOrNull()?.at ?: return
        val last = followAt
        if (last != null && (Geo.dist(last, fit) < 20.0)) return
        // Example: touched at 100000, now 110000 gives 10000 < 15000, so skip; followAt is left
        // unchanged, so the move happens after the cooldown.
        if (SystemClock.uptimeMillis() - userMovedAt < 15_000L) return   // foydalanuvchi xaritaga tegdi
        followAt = fit
        m.easeCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder(m.cameraPosition)
                    .target(LatLng(fit.lat, fit.lng))
                    .build()
            ), 900)
    }

    /** Kadrli animatsiya: "anim-f{n}" rasmlarini har 140 ms da almashtiradi. */
    private var animFrames: List<Bitmap>? = null
    private var frame = 0
    private var animOn = false
    private var animLayer: SymbolLayer? = null
    /**
     * Posting to the main looper keeps layer changes on the UI thread that MapLibre requires.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val step = object : Runnable {
        override fun run() {
            if (!animOn) return
            val size = animFrames?.size ?: 0
            if (size > 0) {
                // Wraps modulo the frame count: with 4 frames 0→1→2→3→0; each "anim-f{n}" image
                // must exist in the style.
                frame = (frame + 1) % size
                animLayer?.setProperties(PropertyFactory.iconImage("anim-f$frame"))
            }
            handler.postDelayed(this, 140)
        }
    }

    fun startAnim() {
        // Prevents a second chain of self-rescheduling posts.
        if (animOn) return
        animOn = true
        handler.postDelayed(step, 140)
    }

    fun stopAnim() {
        // Clearing animOn stops a run already executing from re-posting; removeCallbacks drops the
        // pending one.
        animOn = false
        handler.removeCallbacks(step)
    }

    /** Smooth glide: pinni oxirgi ko'rsatilgan holatdan maqsad tomon sekin siljitadi.
     *  Teleport'da (>400m) esa darhol maqsadga o'tadi. */
    fun glide(p: GoPin): Pair<Pt, Float> {
        val s = shown[p.id]
        // The first sighting of an id, or a jump over 400, snaps straight to the target and resets
        // the smoothed heading.
        if (s == null || Geo.dist(Pt(s.first, s.second), p.at) > 400.0) {
            shown[p.id] = Triple(p.at.lat, p.at.lng, p.rotation)
            return p.at to p.rotation
        }
        // Each call covers 12% of the remaining gap, so after 10 calls about 28% (0.88^10) is
        // left.
        val k = 0.12
        val lat = s.first + (p.at.lat - s.first) * k
        val lng = s.second + (p.at.lng - s.second) * k
        // From 350° to 10°: (10 − 350 + 540) % 360 − 180 = 20, so deg = 353; the result is not
        // wrapped back into 0..360.
        val d = (p.rotation - s.third + 540f).mod(360f) - 180f   // eng qisqa burilish
        val deg = s.third + d * 0.15f
        shown[p.id] = Triple(lat, lng, deg)
        // Motion counts as ongoing while more than 0.3 of distance or 0.5° of turn remains.
        if (Geo.dist(Pt(lat, lng), p.at) > 0.3 || Math.abs(d) > 0.5f) gliding = true
        return Pt(lat, lng) to deg
    }

    companion object {
        /**
         * The 45° camera tilt that fit and recenter set.
         */
        const val TILT = 45.0
    }
}
