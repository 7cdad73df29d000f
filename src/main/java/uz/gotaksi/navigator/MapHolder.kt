/*
 * Keeps one MapLibre map in step with the navigator: loads the NavStyle for day or night with the
 * images it names, adds the route, car, destination, marks and camera layers on top, fills the
 * style's GeoJSON sources from RoadData, HouseData, PoiData and Shops, and moves the camera after
 * the car while following. apply does nothing until the style has loaded (ready); the last input is
 * applied then.
 */
package uz.gotaksi.navigator

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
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
 * Keeps one MapLibre map's style, sources and layers in step with the navigator's state. loadStyle
 * needs map to be set first; when the style arrives it adds images, the holder's own sources and
 * layers, and road data, sets ready, and then replays the saved route colors, marks, cameras,
 * 2D/3D mode and last input. apply and the setters store their value before drawing, so values
 * given before or between style loads are redrawn on the next load. The setters push to the style
 * only when the value differs from the stored one. The ticker runs on the main thread and
 * refreshes signals, POIs and houses every second until stopTicker or release.
 */
class MapHolder {
    var map: MapLibreMap? = null
    var premiumCar = false
    var animateSignals = true
    var night = false
    var roadVer = 0
    var zoomId = -1
    var input: MapInput? = null
    /**
     * True only from the end of a style's load callback until the next loadStyle or release; apply
     * stores its input but draws nothing while this is false.
     */
    var ready = false
        private set

    private var style: Style? = null
    /**
     * Stays 2 until loadStyle reads the screen density; it scales the car sprites, the camera icon
     * and the tap radius in near.
     */
    private var density = 2f
    private var ctx: Context? = null
    private var flat = false
    /**
     * Route line color and glow color; the dashed marks line uses the first one too.
     */
    private var colors = "#22C55E" to "#00D66B"
    private var marks: List<Pair<String, Pt>> = emptyList()
    /**
     * The car position the mark lines start from; when it is null, marks are drawn without lines.
     */
    private var markFrom: Pt? = null
    private var cams: List<Pt> = emptyList()
    /**
     * The camera centre the trees were last made for; null makes the next maybeRegenTrees rebuild
     * them.
     */
    private var treesAt: Pt? = null
    private var housesAt: Long? = null
    private var housesVer = -1
    private var shownPois: List<Poi>? = null
    private val ticker = Handler(Looper.getMainLooper())
    /**
     * Redraws signals for the current whole second and the camera centre when animateSignals is
     * set, refreshes POIs and houses, then posts itself again after 1000 ms.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (animateSignals) source("psig")?.setGeoJson(RoadData.signalsFc(System.currentTimeMillis() / 1000, center()))
            refreshData()
            ticker.postDelayed(this, 1000)
        }
    }

    /** Loads the day or night style; onLoaded runs once its images, layers and data are in. */
    fun loadStyle(night: Boolean, ctx: Context, mapView: MapView, onLoaded: ((Style) -> Unit)? = null) {
        this.night = night; this.ctx = ctx.applicationContext
        density = ctx.resources.displayMetrics.density
        val m = map ?: return
        // Cleared before the new style loads so apply stops drawing into sources that are about to
        // be replaced.
        ready = false
        m.setStyle(Style.Builder().fromJson(NavStyle.json(night))) { st ->
            if (map == null) return@setStyle
            style = st
            for ((name, bmp) in styleImages(ctx, night)) st.addImage(name, bmp)
            addLayers(st)
            // A new style starts with empty sources, so these cache keys are reset to force
            // houses, POIs and trees to be sent again.
            housesAt = null; housesVer = -1; shownPois = null; treesAt = null
            source("proads")?.setGeoJson(RoadData.roadsFc)
            source("pdiv")?.setGeoJson(RoadData.dividersFc)
            source("pcross")?.setGeoJson(RoadData.crossingsFc)
            source("uychi")?.setGeoJson(RoadData.borderFc)
            source("psig")?.setGeoJson(RoadData.signalsFc(System.currentTimeMillis() / 1000, center()))
            refreshData()
            // ready is set before the replay so the apply call below is not skipped.
            ready = true
            pushColors(); pushMarks(); pushCams(); pushFlat()
            input?.let { apply(it, mapView) }
            maybeRegenTrees(mapView)
            onLoaded?.invoke(st)
        }
    }

    /** The images the style and the holder's layers name. */
    fun styleImages(ctx: Context, night: Boolean): List<Pair<String, Bitmap>> {
        val d = ctx.resources.displayMetrics.density
        val out = arrayListOf(
            "tree" to CarIcons.tree(d, night), "lamp" to CarIcons.lamp(d, night),
            "oneway" to CarIcons.oneway(d, night), "field-rows" to CarIcons.fieldRows(d),
            "ped" to pedIcon(d), "chev" to chevIcon(d), "zebra" to CarIcons.zebra(d),
            "arrow" to CarIcons.arrowHead(d), "dest" to CarIcons.pin(d), "mark" to CarIcons.pin(d * 0.8f),
        )
        for (k in listOf("mosque", "school", "bazaar", "fuel", "hospital", "other")) out += "pin-$k" to CarIcons.landmark(k, d)
        for (c in listOf("pharmacy", "bazaar", "mosque", "school", "hospital", "bus", "car", "gas", "gov",
                "bank", "food", "fuel", "shop", "service", "other")) out += "poi-$c" to CarIcons.poi3d(c, d * 0.7f)
        // car-top is added only when GoArt returns a bitmap; without it, carImage uses the 3D
        // sprite even in flat mode.
        GoArt.taxiTop(ctx, (44 * d).toInt())?.let { out += "car-top" to it }
        return out
    }

    private fun addLayers(st: Style) {
        // route-glow and route-line both read "route". Sources such as poi, houses, trees or psig
        // are not added here; source() returns null for any id the style lacks, and writes to it
        // are skipped.
        for (id in listOf("route-passed", "route", "marks-line", "marks", "cams", "dest", "next", "me")) st.addSource(GeoJsonSource(id))
        fun line(id: String, src: String, color: String, width: Float) = LineLayer(id, src).withProperties(
            PropertyFactory.lineColor(color), PropertyFactory.lineWidth(width),
            PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"))
        fun icon(id: String, src: String, img: Expression, vararg more: org.maplibre.android.style.layers.PropertyValue<*>) =
            SymbolLayer(id, src).withProperties(PropertyFactory.iconImage(img), PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true), *more)
        // Layers stack in the order they are added, so the passed route lies lowest and the car
        // ("me") on top.
        st.addLayer(line("route-passed", "route-passed", "#9AA3AD", 6f))
        st.addLayer(line("route-glow", "route", "#00D66B", 14f).withProperties(PropertyFactory.lineOpacity(0.35f), PropertyFactory.lineBlur(4f)))
        st.addLayer(line("route-line", "route", "#22C55E", 8f))
        st.addLayer(line("marks-line", "marks-line", "#22C55E", 3f).withProperties(PropertyFactory.lineDasharray(arrayOf(2f, 2f))))
        st.addLayer(icon("marks", "marks", Expression.literal("mark"), PropertyFactory.iconAnchor("bottom"),
            PropertyFactory.textField(Expression.get("name")), PropertyFactory.textOffset(arrayOf(0f, 0.4f))))
        // The "cam" image is not in styleImages; pushCams adds it the first time it runs for a
        // style.
        st.addLayer(icon("cams", "cams", Expression.literal("cam")))
        st.addLayer(icon("dest", "dest", Expression.literal("dest"), PropertyFactory.iconAnchor("bottom")))
        st.addLayer(icon("next", "next", Expression.literal("arrow"), PropertyFactory.iconRotate(Expression.get("rot")),
            PropertyFactory.iconRotationAlignment("map")))
        // The sprite name is read from each feature's "img" property, so carImage can switch
        // sprites from frame to frame.
        st.addLayer(icon("me", "me", Expression.get("img"), PropertyFactory.iconRotate(Expression.get("rot")),
            PropertyFactory.iconRotationAlignment("map"), PropertyFactory.iconPitchAlignment("viewport")))
    }

    private fun source(id: String): GeoJsonSource? = style?.getSourceAs(id)
    private fun center(): Pt? = map?.cameraPosition?.target?.let { Pt(it.latitude, it.longitude) }
    /**
     * Number values become number properties; every other value is stored as its toString text.
     */
    private fun point(p: Pt, vararg props: Pair<String, Any>): Feature =
        Feature.fromGeometry(Point.fromLngLat(p.lng, p.lat)).apply {
            for ((k, v) in props) if (v is Number) addNumberProperty(k, v) else addStringProperty(k, v.toString())
        }
    /**
     * A LineString needs at least two points, so shorter lists give an empty collection.
     */
    private fun lineOf(pts: List<Pt>): FeatureCollection = FeatureCollection.fromFeatures(
        if (pts.size < 2) emptyList() else listOf(Feature.fromGeometry(LineString.fromLngLats(pts.map { Point.fromLngLat(it.lng, it.lat) }))))

    /** POIs (with the shared shops) and houses around the camera, when their data changed. */
    private fun refreshData() {
        if (style == null) return
        val pois = PoiData.list + Shops.items.value
        // Lists are compared by equality, so the poi source is rewritten only when a POI or shop
        // changed.
        if (pois != shownPois) { shownPois = pois; source("poi")?.setGeoJson(PoiData.fc(pois)) }
        center()?.let { updateHouses(it) }
    }

    /** Draws the route (passed part apart), the car, the destination and the next turn; moves the camera while following. */
    fun apply(input: MapInput, mapView: MapView) {
        // Stored even when nothing is drawn, so loadStyle can replay it once the style is ready.
        this.input = input
        val m = map ?: return
        if (!ready) return
        val r = input.route
        // The index of the first point whose cumulative distance exceeds passedAlong. It is the
        // point count when the car is past the end, and 0 without a route. Example: cum
        // [0,100,250] and passedAlong 120 give split 2. The passed line gets points 0–1 and the
        // remaining line starts at point 1, so the two lines meet at a vertex without a gap.
        val split = r?.let { rt -> rt.cum.indexOfFirst { it > input.passedAlong }.let { if (it < 0) rt.points.size else it } } ?: 0
        source("route")?.setGeoJson(lineOf(r?.points?.drop((split - 1).coerceAtLeast(0)) ?: emptyList()))
        source("route-passed")?.setGeoJson(lineOf(r?.points?.take(split) ?: emptyList()))
        source("dest")?.setGeoJson(FeatureCollection.fromFeatures(listOfNotNull(input.dest?.let { point(it) })))
        val next = if (r != null && input.nextAlong != null) alongRoute(r, input.nextAlong) else null
        source("next")?.setGeoJson(FeatureCollection.fromFeatures(listOfNotNull(next?.let { (p, brg) -> point(p, "rot" to brg) })))
        source("me")?.setGeoJson(FeatureCollection.fromFeatures(listOfNotNull(input.me?.let { point(it, "img" to carImage(input), "rot" to carRot(input)) })))
        // The camera moves only when there is a car position and following is on.
        val me = input.me ?: return
        if (!input.following) return
        // When navigating, the bearing follows the heading and zoom drops with speed: 0 km/h gives
        // 18, 60 km/h gives 16.5, and 120 km/h gives 15, which is clamped to 15.5. Otherwise
        // bearing and zoom stay as they are, and only the target and tilt change.
        m.easeCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder(m.cameraPosition)
            .target(LatLng(me.lat, me.lng))
            .bearing(if (input.navigating) input.heading.toDouble() else m.cameraPosition.bearing)
            .zoom(if (input.navigating) (18.0 - input.speedKmh / 40.0).coerceIn(15.5, 18.0) else m.cameraPosition.zoom)
            .tilt(if (flat) 0.0 else 45.0).build()), 600)
    }

    /** The point that lies [along] metres down the route, with the bearing of its segment. */
    private fun alongRoute(r: NavRoute, along: Double): Pair<Pt, Double>? {
        // Example: cum [0,100,250] and along 180 give i=2, so the point lies 80 m past point 1
        // toward point 2.
        val i = r.cum.indexOfFirst { it >= along }
        // An index of -1 (along beyond the route's end) or 0 (along at or before the first
        // cumulative value) gives no arrow.
        if (i <= 0) return null
        val a = r.points[i - 1]; val b = r.points[i]
        val brg = Geo.bearing(a, b)
        return offsetPt(a, brg, along - r.cum[i - 1]) to brg
    }

    /** Flat: the taxi seen from above, turned with the map; 3D: the Car3D sprite for the view angle and turn signal. */
    private fun carImage(input: MapInput): String {
        val st = style ?: return ""
        if (flat && st.getImage("car-top") != null) return "car-top"
        val idx = Car3D.angleIdx(input.heading.toDouble(), map?.cameraPosition?.bearing ?: 0.0)
        // A negative blink maps to sprite state 2, a positive one to 3, and null or 0 to 0.
        val state = when { (input.blink ?: 0) < 0 -> 2; (input.blink ?: 0) > 0 -> 3; else -> 0 }
        // The "-p" suffix keeps premium sprites apart from plain ones under their own image names.
        val name = Car3D.name(idx, state) + if (premiumCar) "-p" else ""
        // Each sprite is added to the style once; later frames only return its name.
        if (st.getImage(name) == null) Car3D.cached(idx, state, density).let {
            st.addImage(name, if (premiumCar) GoArt.premium(it, 0xFFFFC400.toInt()) else it)
        }
        return name
    }
    /**
     * In 3D the rotation equals the camera bearing. With map rotation alignment, this cancels the
     * map's turn, so the sprite chosen for the view angle stays upright on screen.
     */
    private fun carRot(input: MapInput): Float = if (flat) input.heading else map?.cameraPosition?.bearing?.toFloat() ?: 0f

    fun setRouteColors(color: String, glow: String) {
        if (colors != color to glow) { colors = color to glow; pushColors() }
    }
    private fun pushColors() {
        val st = style ?: return
        st.getLayer("route-line")?.setProperties(PropertyFactory.lineColor(colors.first))
        st.getLayer("marks-line")?.setProperties(PropertyFactory.lineColor(colors.first))
        st.getLayer("route-glow")?.setProperties(PropertyFactory.lineColor(colors.second))
    }

    /** Named marks (from the assistant) with a dashed line from the car to each. */
    fun setMarks(marks: List<Pair<String, Pt>>, me: Pt?, routeColor: String, ctx: Context) {
        if (marks == this.marks && me == markFrom) return
        this.marks = marks; markFrom = me
        pushMarks()
    }
    private fun pushMarks() {
        val me = markFrom
        // marks-line holds one straight segment from the car to each mark.
        source("marks")?.setGeoJson(FeatureCollection.fromFeatures(marks.map { (n, p) -> point(p, "name" to n) }))
        source("marks-line")?.setGeoJson(FeatureCollection.fromFeatures(if (me == null) emptyList() else
            marks.map { Feature.fromGeometry(LineString.fromLngLats(listOf(Point.fromLngLat(me.lng, me.lat), Point.fromLngLat(it.second.lng, it.second.lat)))) }))
    }

    fun setCams(cams: List<Pt>) {
        if (cams != this.cams) { this.cams = cams; pushCams() }
    }
    private fun pushCams() {
        val st = style ?: return
        if (st.getImage("cam") == null) st.addImage("cam", Cameras.icon(density))
        source("cams")?.setGeoJson(FeatureCollection.fromFeatures(cams.map { point(it) }))
    }

    /** 2D: no tilt and no 3D buildings; 3D: 45° tilt. */
    fun setFlat(flat: Boolean) {
        if (flat != this.flat) { this.flat = flat; pushFlat() }
    }
    private fun pushFlat() {
        val m = map ?: return
        val st = style ?: return
        // Flat mode hides NavStyle.BUILDINGS and houses-3d as well as removing the tilt.
        for (id in listOf(NavStyle.BUILDINGS, "houses-3d")) st.getLayer(id)?.setProperties(PropertyFactory.visibility(if (flat) "none" else "visible"))
        m.easeCamera(CameraUpdateFactory.tiltTo(if (flat) 0.0 else 45.0), 400)
    }

    /** The thing drawn within 28 dp of a tap, if any. */
    private fun <T> near(ll: LatLng, items: List<T>, at: (T) -> Pt): T? {
        val proj = map?.projection ?: return null
        val tap = proj.toScreenLocation(ll)
        // Distances are in screen pixels. The limit is 28 × density, which is 56 px at density 2,
        // and the nearest item inside it wins.
        return items.map { it to proj.toScreenLocation(LatLng(at(it).lat, at(it).lng)).let { s -> PointF.length(s.x - tap.x, s.y - tap.y) } }
            .filter { (_, d) -> d < 28 * density }
            .minByOrNull { (_, d) -> d }?.first
    }
    fun camAt(ll: LatLng): Pt? = near(ll, cams) { it }
    fun poiAt(ll: LatLng): Poi? = near(ll, PoiData.list + Shops.items.value) { it.at }

    /** Trees beside the roads around the camera, once it has moved 400 m from where they were made. */
    fun maybeRegenTrees(mapView: MapView) {
        val c = center() ?: return
        // Nothing happens until the camera is 400 m or more from where the trees were last made.
        if (style == null || treesAt?.let { Geo.dist(it, c) < 400 } == true) return
        treesAt = c
        val trees = ArrayList<Feature>(); val lamps = ArrayList<Feature>()
        for (road in RoadData.roads) {
            // A road is used only if one of its vertices lies within 0.008° of latitude and 0.01°
            // of longitude of the camera centre.
            if (road.lat.indices.none { Math.abs(road.lat[it] - c.lat) < 0.008 && Math.abs(road.lng[it] - c.lng) < 0.01 }) continue
            for (k in 0 until road.lat.size - 1) {
                val a = Pt(road.lat[k], road.lng[k]); val b = Pt(road.lat[k + 1], road.lng[k + 1])
                val brg = Geo.bearing(a, b)
                // Points start 20 m into each segment and repeat every 40 m, so a segment of 20 m
                // or less gets none.
                var s = 20.0
                while (s < Geo.dist(a, b)) {
                    val p = offsetPt(a, brg, s)
                    for (side in intArrayOf(-1, 1)) {
                        // Each point is set road.width/2 + 4 m to either side, at right angles to
                        // the segment's bearing.
                        val t = offsetPt(p, brg + 90 * side, road.width / 2 + 4)
                        // Points inside a house are dropped; minor and service roads get trees and
                        // every other class gets lamps.
                        if (!HouseData.contains(t)) (if (road.cls == "minor" || road.cls == "service") trees else lamps) += point(t)
                    }
                    s += 40.0
                }
            }
        }
        source("trees")?.setGeoJson(FeatureCollection.fromFeatures(trees))
        source("lamps")?.setGeoJson(FeatureCollection.fromFeatures(lamps))
    }

    /** Houses of the cells around [c] (with their centres), when the camera changed cell or new houses came. */
    fun updateHouses(c: Pt) {
        if (style == null || !HouseData.loaded.value) return
        val cell = HouseData.cellOf(c)
        // Skipped while the camera stays in the same cell and HouseData's version has not changed.
        if (cell == housesAt && HouseData.version.value == housesVer) return
        housesAt = cell; housesVer = HouseData.version.value
        source("houses")?.setGeoJson(HouseData.around(c))
        source("built")?.setGeoJson(HouseData.lastCenters)
    }

    /**
     * Removing the callback first keeps repeated starts from running two ticks at once.
     */
    fun startTicker() { ticker.removeCallbacks(tick); ticker.post(tick) }
    fun stopTicker() = ticker.removeCallbacks(tick)

    fun release() {
        stopTicker()
        // After this, apply and the push methods find no map or style and do nothing until a new
        // map is set and loadStyle runs.
        map = null; style = null; ready = false
    }
}
