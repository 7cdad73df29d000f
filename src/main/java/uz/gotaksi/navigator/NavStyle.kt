/*
 * Builds one MapLibre style JSON string for a day or night map. json() calls raw(), which fills a
 * text template with sources and layers in draw order: ground and water first, then the road
 * layers from roads(), the uychi border, the geojson road layers from precise(), night glow or day
 * shadows, 3D buildings, and finally icons and labels. Every helper returns a piece of JSON or a
 * MapLibre expression as text, so each piece must be valid at the spot where it is inserted,
 * including any leading or trailing comma. The mutable fields blue and majorVariant, and the clock
 * read by sunAz(), are read on every build, so a change shows only in the next json() result.
 */
package uz.gotaksi.navigator

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** MapLibre style: faqat bepul OpenFreeMap tile lar. */
object NavStyle {
    /**
     * The URL of the "omt" vector source; the layers below read its source-layers transportation,
     * building, water, waterway, park, landcover, poi, place and transportation_name.
     */
    private const val TILES = "https://tiles.openfreemap.org/planet"
    /**
     * MapLibre fills in the {fontstack} and {range} placeholders; every text layer here asks for
     * "Noto Sans Regular", so that font stack must be served at this address.
     */
    private const val GLYPHS = "https://tiles.openfreemap.org/fonts/{fontstack}/{range}.pbf"
    /**
     * Must equal the id of the fill-extrusion layer written in raw(); rename both together.
     */
    const val BUILDINGS = "building-3d"

    /** true bo'lsa json() ranglarni almashtirmaydi (ko'k palitra saqlanadi). */
    @Volatile
    var blue: Boolean = false

    /** Yo'l qatlamlari id lari. */
    val TREE_ROADS = arrayOf("road-minor", "road-mid", "road-major", "p-road", "p-road-minor")
    /**
     * Lists the same ids as TREE_ROADS; all of them are layers made by roads() and precise(), so
     * renaming a layer there breaks callers that look these ids up.
     */
    val SNAP_ROADS = arrayOf("road-minor", "road-mid", "road-major", "p-road", "p-road-minor")

    /**
     * RoadData.POLY is inserted as raw JSON, so it must be a GeoJSON geometry literal; the same
     * value is the geometry of the "area" source. This filter keeps only omt features that lie
     * outside that polygon.
     */
    private val OUT = "[\"!\",[\"within\"," + RoadData.POLY + "]]"
    /**
     * Keeps only line geometries from the transportation source-layer, so the road layers stroke
     * lines and never polygon outlines.
     */
    private const val LINE = "[\"==\",[\"geometry-type\"],\"LineString\"]"

    /**
     * Metrdagi [prop] xususiyatini zoom bo'yicha pikselga aylantiradi, unga [addPx] qo'shiladi.
     */
    private fun metricTerm(prop: String, addPx: Double, metersToPx: Double): String =
        "[\"+\",[\"*\",[\"get\",\"$prop\"],$metersToPx],$addPx]"

    /**
     * From zoom 16 the factor doubles per zoom level (71.0 / 1.10937 = 64 = 2^6 over six levels),
     * and base-2 interpolation keeps that doubling between stops. At zoom 19 the factor is 1.10937
     * + 69.89 * 7/63 = 8.875, so off = 3 gives 26.6 px. Below 16 the stops grow more slowly. addPx
     * is added unscaled at every stop.
     */
    private fun metric(prop: String, addPx: Double = 0.0): String =
        "[\"interpolate\",[\"exponential\",2],[\"zoom\"],11,${metricTerm(prop, addPx, 0.12)},14,${metricTerm(prop, addPx, 0.36)},16,${metricTerm(prop, addPx, 1.10937)},22,${metricTerm(prop, addPx, 71.0)}]"

    /**
     * Asosiy yo'l kengligi: katta yo'l (trunk/primary/motorway) uchun [bigPx], boshqalar uchun [otherPx], ustiga [addPx].
     */
    private fun majorWidthTier(addPx: Double, bigPx: Double, otherPx: Double): String =
        "[\"+\",[\"case\",[\"match\",[\"get\",\"class\"],[\"trunk\",\"primary\",\"motorway\"],true,false],$bigPx,$otherPx],$addPx]"

    /**
     * Below 16.5 the width is a fixed pixel tier picked by class. From 16.5 it follows the
     * feature's w, but it never drops under 15 px for trunk/primary/motorway or 11 px for the
     * rest. At 22 it is w * 71 with no minimum. Example at 16.5: w = 12 gives 12 * 1.569 = 18.8
     * px, which beats 15, so the result is 18.8 + addPx.
     */
    private fun majorWidth(addPx: Double): String {
        // The same factor as metric() at zoom 16. Multiplying by sqrt(2) moves it half a zoom
        // level under doubling (2^0.5), which gives 1.569 px per unit of w at the 16.5 stop.
        val mpx = 1.10937
        // 16.5 zoomdan boshlab kenglik manbadagi "w" (metr) bo'yicha hisoblanadi.
        return "[\"interpolate\",[\"exponential\",1.6],[\"zoom\"],\n" +
            "            10,${majorWidthTier(addPx, 2.4, 1.5)},12,${majorWidthTier(addPx, 4.2, 2.8)},13.5,${majorWidthTier(addPx, 7.0, 4.8)}," +
            "15,${majorWidthTier(addPx, 11.0, 8.0)},\n" +
            "            16.5,[\"+\",[\"max\",[\"*\",[\"get\",\"w\"],${sqrt(2.0) * mpx}],[\"case\",[\"match\",[\"get\",\"class\"],[\"trunk\",\"primary\",\"motorway\"],true,false],15,11]],$addPx]," +
            "\n" +
            "            22,[\"+\",[\"*\",[\"get\",\"w\"],71.0],$addPx]]"
    }

    /** Kunduzgi asosiy yo'l to'ldirish ranglari (variant 0-3): (katta yo'l, boshqa yo'l). */
    private val DAY_FILL = listOf(
        "#F5B942" to "#FAD77E", // 0 sariq
        "#FFFFFF" to "#FFFFFF", // 1 oq
        "#3F474F" to "#59616A", // 2 to'q kulrang
        "#6F87AB" to "#9FB3CE"  // 3 ko'kimsi
    )

    /** Kunduzgi asosiy yo'l obris ranglari (variant 0-3). */
    private val DAY_CASE = listOf(
        "#C8851B" to "#D9A845",
        "#8E98A2" to "#AEB6BE",
        "#FFFFFF" to "#F2F4F6",
        "#45597A" to "#6C83A3"
    )

    /** Kunduzgi yo'l palitrasi varianti, 0-3 oralig'iga keltiriladi. */
    var majorVariant: Int = 0

    /** Asosiy yo'l rangi: yaqin zoomlarda variant rangi, 16.5 dan keyin kulrang. */
    private fun majorFillColor(night: Boolean): String {
        // Both colour helpers fade every major road to this one colour. Between zoom 15 and 16.5
        // the change is linear, and between 13 and 15 the colour is fixed because both stops hold
        // the same case.
        val far = if (night) "#303B4C" else "#959CA4"
        // coerceIn keeps an out-of-range majorVariant from failing the build: 7 uses palette 3 and
        // -1 uses palette 0. The field itself keeps its value.
        val i = majorVariant.coerceIn(0, DAY_FILL.size - 1)
        // At night the palette variant is ignored and one fixed pair is used.
        val (c1, c2) = if (night) "#C9953C" to "#A88A4E" else DAY_FILL[i]
        // The class match sends trunk, primary and motorway to c1 and every other class, including
        // secondary and tertiary, to c2.
        return "[\"interpolate\",[\"linear\"],[\"zoom\"],13,[\"case\",[\"match\",[\"get\",\"class\"],[\"trunk\",\"primary\",\"motorway\"],true,false],\"$c1\",\"$c2\"],15,[\"case\",[\"match\",[\"get\",\"class\"],[\"trunk\",\"primary\",\"motorway\"],true,false],\"$c1\",\"$c2\"],16.5,\"$far\"]"
    }

    /** Asosiy yo'l obrisi: yaqin zoomlarda variant rangi, 16.5 dan keyin kulrang. */
    private fun majorCasingColor(night: Boolean): String {
        // Works like majorFillColor, but with the DAY_CASE palette. At night both classes get the
        // same near-black casing.
        val far = if (night) "#0E141F" else "#E1E5E8"
        val i = majorVariant.coerceIn(0, DAY_CASE.size - 1)
        val (c1, c2) = if (night) "#05080F" to "#05080F" else DAY_CASE[i]
        return "[\"interpolate\",[\"linear\"],[\"zoom\"],13,[\"case\",[\"match\",[\"get\",\"class\"],[\"trunk\",\"primary\",\"motorway\"],true,false],\"$c1\",\"$c2\"],15,[\"case\",[\"match\",[\"get\",\"class\"],[\"trunk\",\"primary\",\"motorway\"],true,false],\"$c1\",\"$c2\"],16.5,\"$far\"]"
    }

    /**
     * Aniq geojson manbalari (proads, pdiv, pcross) uchun qatlamlar: obris, asfalt, o'rta chiziq,
     * qatorlar, bir tomonlama strelka va zebra.
     */
    private fun precise(night: Boolean): String {
        // These three colours equal the fill, edge and warm values in roads(), so the geojson
        // roads look the same as the vector-tile roads. Change them in both places.
        val fill = if (night) "#0E141F" else "#7D858C"
        val edge = if (night) "#2A3546" else "#A4ABB2"
        val kerb = if (night) "#8A96A8" else "#FFFFFF"
        // Lane markings, centre lines and other warm-coloured details all use the kerb colour.
        val warm = kerb
        // The text starts with a newline and ends with a comma after p-cross, because raw() puts
        // it between uychi-border and the night or day layers. Layer order is draw order: casings,
        // curb, fills, markings, then symbols. The class filters split proads into
        // trunk/primary/secondary/tertiary versus everything else, and a feature with no class
        // falls into the minor group. p-curb's gap width equals the p-road width, so its two 1 px
        // lines trace both edges of the fill. mk = 1 gives a dashed centre line and mk = 2 a
        // double solid one. p-lanes is shifted by off through metric(). The zebra size (w * 0.0078
        // at 15.5 to w * 0.71 at 22, about 2^6.5) doubles per zoom level.
        return "\n" +
            "          {\"id\":\"p-casing-minor\",\"type\":\"line\",\"source\":\"proads\"," +
            "\"filter\":[\"!\",[\"match\",[\"get\",\"class\"],[\"trunk\",\"primary\",\"secondary\",\"tertiary\"],true,false]],\"layout\":{\"line-cap\":\"round\",\"line-join\":\"round\"}," +
            "\n           \"paint\":{\"line-color\":\"$fill\",\"line-width\":${casingWidth("minor")}}}," +
            "\n          {\"id\":\"p-casing\",\"type\":\"line\",\"source\":\"proads\"," +
            "\"filter\":[\"match\",[\"get\",\"class\"],[\"trunk\",\"primary\",\"secondary\",\"tertiary\"],true,false],\"layout\":{\"line-cap\":\"round\",\"line-join\":\"round\"}," +
            "\n           \"paint\":{\"line-color\":${majorCasingColor(night)},\"line-width\":${majorWidth(if (night) 2.4 else 5.0)}}}," +
            "\n          {\"id\":\"p-curb\",\"type\":\"line\",\"source\":\"proads\"," +
            "\"filter\":[\"match\",[\"get\",\"class\"],[\"trunk\",\"primary\",\"secondary\",\"tertiary\"],true,false],\"layout\":{\"line-cap\":\"round\",\"line-join\":\"round\"},\"minzoom\":15.5,\n" +
            "           \"paint\":{\"line-color\":\"${if (night) "#0B1019" else "#A3AAB1"}\",\"line-width\":1,\"line-gap-width\":${majorWidth(0.0)}}}," +
            "\n          {\"id\":\"p-road-minor\",\"type\":\"line\",\"source\":\"proads\"," +
            "\"filter\":[\"!\",[\"match\",[\"get\",\"class\"],[\"trunk\",\"primary\",\"secondary\",\"tertiary\"],true,false]],\"layout\":{\"line-cap\":\"round\",\"line-join\":\"round\"}," +
            "\n           \"paint\":{\"line-color\":\"$edge\",\"line-width\":${roadWidth("minor")}}}," +
            "\n          {\"id\":\"p-road\",\"type\":\"line\",\"source\":\"proads\",\"filter\":[\"match\",[\"get\",\"class\"],[\"trunk\",\"primary\",\"secondary\",\"tertiary\"],true,false],\"layout\":{\"line-cap\":\"round\",\"line-join\":\"round\"}," +
            "\n           \"paint\":{\"line-color\":${majorFillColor(night)},\"line-width\":${majorWidth(0.0)}}}," +
            "\n          {\"id\":\"p-center-dash\",\"type\":\"line\",\"source\":\"proads\",\"minzoom\":15.5,\"filter\":[\"==\",[\"get\",\"mk\"],1],\n" +
            "           \"paint\":{\"line-color\":\"$warm\",\"line-width\":[\"interpolate\",[\"linear\"],[\"zoom\"],15.5,0.7,18,1.8],\"line-dasharray\":[5,4]}}," +
            "\n          {\"id\":\"p-center-solid\",\"type\":\"line\",\"source\":\"proads\",\"minzoom\":15,\"filter\":[\"==\",[\"get\",\"mk\"],2],\n" +
            "           \"paint\":{\"line-color\":\"$warm\",\"line-width\":[\"interpolate\",[\"linear\"],[\"zoom\"],15,0.6,18,1.6]," +
            "\n                    \"line-gap-width\":[\"interpolate\",[\"linear\"],[\"zoom\"],15,0.6,18,2.2]}}," +
            "\n          {\"id\":\"p-lanes\",\"type\":\"line\",\"source\":\"pdiv\",\"minzoom\":16,\n" +
            "           \"paint\":{\"line-color\":\"$warm\",\"line-opacity\":0.9,\"line-width\":[\"interpolate\",[\"linear\"],[\"zoom\"],16,0.7,18,1.5]," +
            "\n                    \"line-dasharray\":[3,5],\"line-offset\":${metric("off")}}}," +
            "\n          {\"id\":\"p-oneway\",\"type\":\"symbol\",\"source\":\"proads\",\"minzoom\":16,\"filter\":[\"==\",[\"get\",\"ow\"],1]," +
            "\n           \"layout\":{\"symbol-placement\":\"line\",\"symbol-spacing\":140,\"icon-image\":\"oneway\"," +
            "\n                     \"icon-rotation-alignment\":\"map\",\"icon-pitch-alignment\":\"map\",\"icon-allow-overlap\":true," +
            "\n                     \"icon-size\":[\"interpolate\",[\"linear\"],[\"zoom\"],16,0.6,18,1.1]}}," +
            // Zebra "rot" xususiyati bo'yicha buriladi, o'lchami "w" ga bog'liq.
            "\n          {\"id\":\"p-cross\",\"type\":\"symbol\",\"source\":\"pcross\",\"minzoom\":14," +
            "\n           \"layout\":{\"icon-image\":\"zebra\",\"icon-rotate\":[\"get\",\"rot\"],\"icon-rotation-alignment\":\"map\",\"icon-pitch-alignment\":\"map\"," +
            "\n                     \"icon-allow-overlap\":true,\"icon-ignore-placement\":true," +
            "\n                     \"icon-size\":[\"interpolate\",[\"exponential\",2],[\"zoom\"],15.5,[\"*\",[\"get\",\"w\"],0.0078],22,[\"*\",[\"get\",\"w\"],0.71]]}},\n        "
    }

    /**
     * Quyosh azimuti joriy soat bo'yicha (06:00 da 90 daraja, soatiga 15 daraja), 70..290 oralig'ida.
     */
    private fun sunAz(): Int {
        // Calendar.getInstance() uses the device's default time zone, so the azimuth follows local
        // clock time.
        val c = java.util.Calendar.getInstance()
        // Dividing by 60.0 gives fractional hours. Example: 14:30 gives h = 14.5 and az = 90 + 8.5
        // * 15 = 217.5, which becomes 217.
        val h = c.get(java.util.Calendar.HOUR_OF_DAY) + c.get(java.util.Calendar.MINUTE) / 60.0
        // Before 07:20 or after 20:20 the value falls outside 70..290 and is clamped: at 03:00 it
        // is 45 and becomes 70; at 22:00 it is 330 and becomes 290. toInt() truncates.
        val az = 90.0 + (h - 6.0) * 15.0
        return az.coerceIn(70.0, 290.0).toInt()
    }

    // Bino soyalari quyoshga qarama-qarshi tomonga siljitiladi.
    private fun shadows(): String {
        // Adding 180 points the offset away from the sun. sin gives the east-west part and the
        // negated cos the north-south part, because screen y grows downward. Example: sunAz 90
        // gives rot 270, so dx = -11 and dy is near 0, a shift of 11 px to the west at zoom 17.
        val rot = sunAz() + 180.0
        val r = Math.toRadians(rot)
        val dx = 11.0 * sin(r)
        val dy = -11.0 * cos(r)
        // Formatting with Locale.US forces a dot as the decimal separator; a comma-decimal locale
        // would split each number and break the JSON array.
        fun s(f: Double): String =
            "[\"literal\",[${"%.2f".format(java.util.Locale.US, dx * f)},${"%.2f".format(java.util.Locale.US, dy * f)}]]"
        // The multipliers 0.25, 1 and 4 at zooms 15, 17 and 19 double per zoom level with base-2
        // interpolation, so the shadow keeps a fixed length on the ground. fill-translate-anchor
        // "map" turns the offset along with the map's rotation.
        val expr = "[\"interpolate\",[\"exponential\",2],[\"zoom\"],15,${s(0.25)},17,${s(1.0)},19,${s(4.0)}]"
        // Opacity rises from 0 at zoom 14 to 0.22 at 15, so shadows fade in rather than popping
        // in.
        val paint = "\"fill-color\":\"#55625C\",\"fill-opacity\":[\"interpolate\",[\"linear\"],[\"zoom\"],14,0,15,0.22],\"fill-translate\":$expr,\"fill-translate-anchor\":\"map\""
        // Both shadow layers share one paint block, and the result ends with a comma for its spot
        // in the raw() template.
        return "{\"id\":\"bld-shadow\",\"type\":\"fill\",\"source\":\"omt\",\"source-layer\":\"building\",\"minzoom\":14,\"paint\":{$paint}}," +
            "\n          {\"id\":\"house-shadow\",\"type\":\"fill\",\"source\":\"houses\",\"minzoom\":14,\"paint\":{$paint}},"
    }
    /**
     * The daytime wall colour for both 3D building layers; at night raw() uses a different colour.
     */
    private const val WALL = "#F6F4EE"

    /** POI qatlamlari id lari. */
    val POI_LAYERS = arrayOf("poi-major", "poi-minor")
    /**
     * Takes the first non-null value of name:uz, name:latin, then name. A feature with none of
     * these gets no text.
     */
    private const val NAME = "[\"coalesce\",[\"get\",\"name:uz\"],[\"get\",\"name:latin\"],[\"get\",\"name\"]]"

    /**
     * The icon name is "poi-" plus cat, so every cat value needs a registered image with that
     * name. The fallback text colour covers any cat not listed. text-optional keeps the icon when
     * the label collides. symbol-sort-key orders placement by rank. raw() makes two layers with
     * rank <= 2 and rank >= 3, so a fractional rank such as 2.5 matches neither and is never
     * drawn.
     */
    private fun poiLayer(id: String, filter: String, minZ: Double, night: Boolean): String {
        // Kunduzi matn rangi POI toifasiga qarab tanlanadi.
        val textColor = if (night) "\"#E3E8EE\"" else
            "[\"match\",[\"get\",\"cat\"],\"mosque\",\"#0B7A53\",\"fuel\",\"#C2361F\",\"gas\",\"#1A63BC\"," +
            "\"hospital\",\"#B71C1C\",\"pharmacy\",\"#0E8A3F\",\n            \"school\",\"#264F8E\",\"bank\",\"#57409F\"," +
            "\"food\",\"#C46A0A\",\"bazaar\",\"#B85E10\",\"shop\",\"#7E2F92\",\"#37474F\"]"
        // The trailing comma is needed because raw() places these layers one after another with no
        // comma between them.
        return "{\"id\":\"$id\",\"type\":\"symbol\",\"source\":\"poi\",\"minzoom\":$minZ,\"filter\":$filter," +
            "\n           \"layout\":{\"icon-image\":[\"concat\",\"poi-\",[\"get\",\"cat\"]],\"icon-anchor\":\"bottom\"," +
            "\n                     \"icon-size\":[\"interpolate\",[\"linear\"],[\"zoom\"],14,0.5,16,0.68,18,0.9,20,1.05]," +
            "\n                     \"icon-pitch-alignment\":\"viewport\",\"icon-rotation-alignment\":\"viewport\"," +
            "\n                     \"text-field\":[\"get\",\"name\"],\"text-font\":[\"Noto Sans Regular\"]," +
            "\n                     \"text-size\":[\"interpolate\",[\"linear\"],[\"zoom\"],14,10,17,12,19,13.5]," +
            "\n                     \"text-anchor\":\"top\",\"text-offset\":[0,0.25],\"text-max-width\":9,\"text-optional\":true," +
            "\n                     \"symbol-sort-key\":[\"get\",\"rank\"],\"text-pitch-alignment\":\"viewport\"},\n" +
            "           \"paint\":{\"text-color\":$textColor,\"text-halo-color\":\"${if (night) "#17202D" else "#FFFFFF"}\",\"text-halo-width\":1.8}},"
    }

    /**
     * Any g other than "major" or "mid" gets the minor curve. Each value is the full line width in
     * pixels, interpolated with base 1.5.
     */
    private fun roadWidth(g: String): String = when (g) {
        "major" -> "[\"interpolate\",[\"exponential\",1.5],[\"zoom\"],10,1,13,3,15,8,16,14,18,44]"
        "mid"   -> "[\"interpolate\",[\"exponential\",1.5],[\"zoom\"],11,0.8,13,2.2,15,6,16,11,18,34]"
        else    -> "[\"interpolate\",[\"exponential\",1.5],[\"zoom\"],13,0.6,15,3,16,6,18,22]"
    }

    // casing = yo'lning chekkasi.
    private fun casingWidth(g: String): String = when (g) {
        "major" -> "[\"interpolate\",[\"exponential\",1.5],[\"zoom\"],10,1.6,13,4.2,15,10,16,17,18,50]"
        "mid"   -> "[\"interpolate\",[\"exponential\",1.5],[\"zoom\"],11,1.4,13,3.4,15,7.6,16,13.4,18,39]"
        else    -> "[\"interpolate\",[\"exponential\",1.5],[\"zoom\"],13,1,15,4.4,16,7.6,18,26]"
    }

    /**
     * Road classes outside these three sets, for example path, match no group and are never drawn
     * by the omt road layers.
     */
    private fun classFilter(g: String): String = when (g) {
        "major" -> "[\"match\",[\"get\",\"class\"],[\"motorway\",\"trunk\",\"primary\"],true,false]"
        "mid"   -> "[\"match\",[\"get\",\"class\"],[\"secondary\",\"tertiary\"],true,false]"
        else    -> "[\"match\",[\"get\",\"class\"],[\"minor\",\"service\",\"track\",\"raceway\"],true,false]"
    }

    /**
     * The text starts with a comma and ends without one, because the template puts it right after
     * the waterway layer, which has no comma, and adds its own comma after it.
     */
    private fun roads(night: Boolean): String {
        val fill = if (night) "#0E141F" else "#7D858C"
        val edge = if (night) "#2A3546" else "#A4ABB2"
        val warm = if (night) "#8A96A8" else "#FFFFFF"
        // The two branches differ only in the width function. The color argument is inserted
        // unquoted, so the caller must pass either a quoted colour string or an expression.
        fun line(id: String, g: String, color: String, casing: Boolean): String =
            if (casing)
                ",{\"id\":\"$id\",\"type\":\"line\",\"source\":\"omt\",\"source-layer\":\"transportation\",\n" +
                "               \"filter\":[\"all\",$LINE,$OUT,${classFilter(g)}],\n" +
                "               \"layout\":{\"line-cap\":\"round\",\"line-join\":\"round\"},\n" +
                "               \"paint\":{\"line-color\":$color,\"line-width\":${casingWidth(g)}}}"
            else
                ",{\"id\":\"$id\",\"type\":\"line\",\"source\":\"omt\",\"source-layer\":\"transportation\",\n" +
                "               \"filter\":[\"all\",$LINE,$OUT,${classFilter(g)}],\n" +
                "               \"layout\":{\"line-cap\":\"round\",\"line-join\":\"round\"},\n" +
                "               \"paint\":{\"line-color\":$color,\"line-width\":${roadWidth(g)}}}"
        // All three casing layers are appended before any fill. That way every fill sits above
        // every casing, and a road's outline never draws across another road where they cross.
        val sb = StringBuilder()
        for (g in listOf("minor", "mid", "major")) // CASE lar birinchi (pastda)
            // The minor group gets plain colours, wrapped in quotes here. mid and major get the
            // class-based colour expressions, which fade with zoom.
            sb.append(line("road-$g-casing", g, if (g == "minor") "\"$fill\"" else majorCasingColor(night), true))
        for (g in listOf("minor", "mid", "major")) // FILL lar ustida
            sb.append(line("road-$g", g, if (g == "minor") "\"$edge\"" else majorFillColor(night), false))
        // Features with oneway 1 or -1 are left out, as the arrow layer marks them one-way; missing
        // values still get the double centre line. Its gap width leaves the road colour showing
        // between two thin lines.
        sb.append(",{\"id\":\"mark-major\",\"type\":\"line\",\"source\":\"omt\",\"source-layer\":\"transportation\",\"minzoom\":15,\n" +
            "               \"filter\":[\"all\",$LINE,$OUT,${classFilter("major")},[\"match\",[\"get\",\"oneway\"],[1,-1],false,true]],\n" +
            "               \"paint\":{\"line-color\":\"$warm\",\"line-width\":[\"interpolate\",[\"linear\"],[\"zoom\"],15,0.8,18,2.4],\n" +
            "                        \"line-gap-width\":[\"interpolate\",[\"linear\"],[\"zoom\"],15,0.6,18,2]}}")
        // mid roads get one dashed centre line, drawn from zoom 15.5.
        sb.append(",{\"id\":\"mark-mid\",\"type\":\"line\",\"source\":\"omt\",\"source-layer\":\"transportation\",\"minzoom\":15.5,\n" +
            "               \"filter\":[\"all\",$LINE,$OUT,${classFilter("mid")},[\"match\",[\"get\",\"oneway\"],[1,-1],false,true]],\n" +
            "               \"paint\":{\"line-color\":\"$warm\",\"line-width\":[\"interpolate\",[\"linear\"],[\"zoom\"],15.5,0.8,18,2],\n" +
            "                        \"line-dasharray\":[4,4]}}")
        // Arrows appear only where oneway is 1 or -1. For -1 the icon is turned 180 degrees, so it
        // points against the line's drawing direction.
        sb.append(",{\"id\":\"oneway\",\"type\":\"symbol\",\"source\":\"omt\",\"source-layer\":\"transportation\",\"minzoom\":16,\n" +
            "               \"filter\":[\"all\",$LINE,$OUT,[\"match\",[\"get\",\"oneway\"],[1,-1],true,false]],\n" +
            "               \"layout\":{\"symbol-placement\":\"line\",\"symbol-spacing\":140,\"icon-image\":\"oneway\",\n" +
            "                         \"icon-rotate\":[\"match\",[\"get\",\"oneway\"],-1,180,0],\n" +
            "                         \"icon-rotation-alignment\":\"map\",\"icon-pitch-alignment\":\"map\",\"icon-allow-overlap\":true,\n" +
            "                         \"icon-size\":[\"interpolate\",[\"linear\"],[\"zoom\"],16,0.6,18,1.1]}}")
        return sb.toString()
    }

    /**
     * @param night true -> tungi uslub; false -> kunduzgi uslub.
     */
    fun json(night: Boolean = false): String {
        // Every colour swap below is a plain, case-sensitive text replacement over the whole JSON,
        // so any other use of the same hex string changes too. None of these colours appear in the
        // day output, so the day style comes out unchanged.
        val s = raw(night)
        // With blue set, the night colours stay as raw() wrote them.
        if (blue) return s
        // Ko'k palitra o'chiq bo'lsa tungi ko'k ohanglar neytral kulrangga almashtiriladi.
        return s.replace("#17202D", "#1C1E22")
            .replace("#2A3546", "#3A3D43")
            .replace("#303B4C", "#46494F")
            .replace("#0E141F", "#121316")
            .replace("#283244", "#2F3237")
            .replace("#FFC400", "#FFB52E")
            .replace("#080F1C", "#17243A")
            .replace("#1E2838", "#24272C")
    }

    /**
     * Builds the style with no colour replacement; only json() applies the non-blue swaps.
     */
    private fun raw(night: Boolean): String {
        val water = if (night) "#080F1C" else "#CFE3EE"
        val park = if (night) "#1D2620" else "#CFE5BF"
        val bg = if (night) "#17202D" else "#FFFFFF"
        val label = if (night) "#B4BECC" else "#55625A"
        val halo = bg
        val roadLabel = label
        // At night this is empty and leaves a blank line in the template. In the day its trailing
        // comma separates it from "sources". The position is radial 1.15, the azimuth from
        // sunAz(), and polar 42 degrees.
        val sunLight = if (night) "" else
            "\"light\":{\"anchor\":\"map\",\"position\":[1.15,${sunAz()},42],\"color\":\"#FFFFFF\",\"intensity\":0.5},"
        // The same polygon serves as the "area" source geometry and, together with OUT, hides omt
        // roads, road labels and omt POI labels inside it.
        val areaFields = RoadData.POLY
        // In the day the fields are filled with the "field-rows" pattern image, which must be
        // registered with the map; at night a flat colour is used.
        val fieldPaint = if (night)
            "\"fill-color\":\"$park\"" else "\"fill-pattern\":\"field-rows\""
        val builtDot = if (night) "#1E2838" else "#F4F5F1"
        val roads = roads(night)
        val border = if (night) "#3BE37A" else "#16A34A"
        val pr = precise(night)
        // Night-only glow circles. Like shadow and glow, the fragment is empty or ends with a
        // comma, so the template stays valid JSON either way.
        val lamps = if (night)
            "{\"id\":\"lamp-glow\",\"type\":\"circle\",\"source\":\"lamps\",\"minzoom\":15," +
            "\n           \"paint\":{\"circle-color\":\"#FFC56B\",\"circle-opacity\":0.30,\"circle-blur\":1,\"circle-pitch-alignment\":\"map\"," +
            "\n                    \"circle-radius\":[\"interpolate\",[\"exponential\",2],[\"zoom\"],15,4,17,18,18.5,52]}},"
        else ""
        // shadows() reads the clock again on its own, so light and shadows can differ slightly if
        // the minute changes between the two calls.
        val shadow = if (night) "" else shadows()
        // Draws blurred yellow outlines around omt buildings and houses at night. This #FFC400 is
        // one of the colours json() swaps when blue is off.
        val glow = if (night)
            "{\"id\":\"bld-glow\",\"type\":\"line\",\"source\":\"omt\",\"source-layer\":\"building\",\"minzoom\":14.5,\n" +
            "           \"paint\":{\"line-color\":\"#FFC400\",\"line-opacity\":0.55,\"line-blur\":4,\"line-width\":[\"interpolate\",[\"linear\"],[\"zoom\"],15,2,18,7]}}," +
            "\n          {\"id\":\"house-glow\",\"type\":\"line\",\"source\":\"houses\",\"minzoom\":14.5,\n" +
            "           \"paint\":{\"line-color\":\"#FFC400\",\"line-opacity\":0.4,\"line-blur\":4,\"line-width\":[\"interpolate\",[\"linear\"],[\"zoom\"],15,1.5,18,6]}},"
        else ""
        // #283244 is also swapped by json() when blue is off.
        val wall = if (night) "#283244" else WALL
        // Buildings with no render_height rise 6 units, and a missing render_min_height starts
        // them at the ground (0).
        val bldH = "[\"coalesce\",[\"get\",\"render_height\"],6]"
        val bldB = "[\"coalesce\",[\"get\",\"render_min_height\"],0]"
        // Minor POIs (rank 3 and above) show from zoom 15.6, later than major ones (rank 2 and
        // below, from 13.8), so busy areas fill in gradually.
        val poiMinor = poiLayer("poi-minor", "[\">=\",[\"get\",\"rank\"],3]", 15.6, night)
        val poiMajor = poiLayer("poi-major", "[\"<=\",[\"get\",\"rank\"],2]", 13.8, night)
        // The layer list order is draw order. Each inserted fragment carries its own separating
        // comma, and an empty fragment leaves only a blank line. All geojson sources start with no
        // features, so their layers draw nothing until the source data is replaced. houses and
        // built have maxzoom 15, so their tiles are cut up to zoom 15 and scaled beyond it.
        // houses-3d reads height from h with a base of 0. p-signals picks its icon and its text
        // colour from c.
        return """
        {"version":8,"name":"GoNavigator",
         "glyphs":"$GLYPHS",
         $sunLight
         "sources":{
           "omt":{"type":"vector","url":"$TILES"},
           "trees":{"type":"geojson","data":{"type":"FeatureCollection","features":[]}},
           "lamps":{"type":"geojson","data":{"type":"FeatureCollection","features":[]}},
           "proads":{"type":"geojson","data":{"type":"FeatureCollection","features":[]},"tolerance":0.2},
           "pdiv":{"type":"geojson","data":{"type":"FeatureCollection","features":[]},"tolerance":0.2},
           "pcross":{"type":"geojson","data":{"type":"FeatureCollection","features":[]}},
           "psig":{"type":"geojson","data":{"type":"FeatureCollection","features":[]}},
           "uychi":{"type":"geojson","data":{"type":"FeatureCollection","features":[]}},
           "poi":{"type":"geojson","data":{"type":"FeatureCollection","features":[]}},
           "houses":{"type":"geojson","data":{"type":"FeatureCollection","features":[]},"tolerance":0.1,"maxzoom":15},
           "built":{"type":"geojson","data":{"type":"FeatureCollection","features":[]},"maxzoom":15},
           "area":{"type":"geojson","data":{"type":"Feature","properties":{},"geometry":$areaFields}}
         },
         "layers":[
          {"id":"bg","type":"background","paint":{"background-color":"$bg"}},
          {"id":"area-fields","type":"fill","source":"area","minzoom":12,
           "paint":{$fieldPaint,"fill-opacity":["interpolate",["linear"],["zoom"],12,0,13,1]}},
          {"id":"built","type":"circle","source":"built","minzoom":12,
           "paint":{"circle-color":"$builtDot","circle-blur":0.35,"circle-pitch-alignment":"map",
                    "circle-opacity":["interpolate",["linear"],["zoom"],12,0,13,1],
                    "circle-radius":["interpolate",["exponential",2],["zoom"],12,2.1,22,2130]}},
          {"id":"landcover","type":"fill","source":"omt","source-layer":"landcover",
           "filter":["match",["get","class"],["grass","wood","farmland"],true,false],
           "paint":{"fill-color":"$park","fill-opacity":0.7}},
          {"id":"park","type":"fill","source":"omt","source-layer":"park","paint":{"fill-color":"$park"}},
          {"id":"water","type":"fill","source":"omt","source-layer":"water","paint":{"fill-color":"$water"}},
          {"id":"waterway","type":"line","source":"omt","source-layer":"waterway","paint":{"line-color":"$water","line-width":2}}
          $roads,
          {"id":"uychi-glow","type":"line","source":"uychi","layout":{"line-join":"round"},
           "paint":{"line-color":"#22C55E","line-opacity":0.18,"line-width":["interpolate",["linear"],["zoom"],9,4,14,10,17,16]}},
          {"id":"uychi-border","type":"line","source":"uychi","layout":{"line-join":"round"},
           "paint":{"line-color":"$border","line-width":["interpolate",["linear"],["zoom"],9,1.4,14,2.2,17,3],
                    "line-dasharray":[4,2.5]}},
          $pr
          $lamps
          $shadow
          $glow
          {"id":"building-3d","type":"fill-extrusion","source":"omt","source-layer":"building","minzoom":14,
           "paint":{"fill-extrusion-color":"$wall","fill-extrusion-opacity":${if (night) 0.96 else 1.0},
                    "fill-extrusion-vertical-gradient":true,
                    "fill-extrusion-height":$bldH,
                    "fill-extrusion-base":$bldB}},
{"id":"houses-3d","type":"fill-extrusion","source":"houses","minzoom":14,           "paint":{"fill-extrusion-color":"$wall","fill-extrusion-opacity":${if (night) 0.96 else 1.0},                    "fill-extrusion-vertical-gradient":true,"fill-extrusion-height":["get","h"],"fill-extrusion-base":0}},
          {"id":"trees","type":"symbol","source":"trees","minzoom":15,
           "layout":{"icon-image":"tree","icon-anchor":"bottom","icon-allow-overlap":true,"icon-ignore-placement":true,
                     "icon-pitch-alignment":"viewport","icon-rotation-alignment":"viewport",
                     "icon-size":["interpolate",["linear"],["zoom"],15,0.22,17,0.42,18.5,0.65],
                     "symbol-z-order":"viewport-y"}},
          {"id":"lamps","type":"symbol","source":"lamps","minzoom":15.5,
           "layout":{"icon-image":"lamp","icon-anchor":"bottom","icon-allow-overlap":true,"icon-ignore-placement":true,
                     "icon-pitch-alignment":"viewport","icon-rotation-alignment":"viewport",
                     "icon-size":["interpolate",["linear"],["zoom"],15.5,0.3,17,0.48,18.5,0.72],
                     "symbol-z-order":"viewport-y"}},
          {"id":"p-signals","type":"symbol","source":"psig","minzoom":13.5,
           "layout":{"icon-image":["get","c"],"icon-anchor":"bottom","icon-allow-overlap":true,"icon-ignore-placement":true,
                     "icon-pitch-alignment":"viewport","icon-rotation-alignment":"viewport",
                     "icon-size":["interpolate",["linear"],["zoom"],15.5,0.34,17,0.55,18.5,0.82],
                     "text-field":["get","n"],"text-font":["Noto Sans Regular"],"text-anchor":"bottom","text-offset":[0,-5.6],
                     "text-size":["interpolate",["linear"],["zoom"],15.5,6,17,9.6,18.5,14.3],
                     "text-allow-overlap":true,"text-ignore-placement":true,"text-pitch-alignment":"viewport",
                     "symbol-z-order":"viewport-y"},
           "paint":{"text-color":["match",["get","c"],"tl-g","#3BE37A","tl-y","#FFC928","#FF4D4D"],
                    "text-halo-color":"#0B0F0E","text-halo-width":2.2}},
          $poiMinor
          $poiMajor
          {"id":"road-label","type":"symbol","source":"omt","source-layer":"transportation_name","minzoom":14,"filter":["!",["within",$areaFields]],
           "layout":{"symbol-placement":"line","text-field":$NAME,"text-font":["Noto Sans Regular"],"text-size":12,
                     "text-rotation-alignment":"map","text-pitch-alignment":"viewport"},
           "paint":{"text-color":"$roadLabel","text-halo-color":"$halo","text-halo-width":1.6}},
          {"id":"p-road-label","type":"symbol","source":"proads","minzoom":14.5,"filter":["has","name"],
           "layout":{"symbol-placement":"line","text-field":["get","name"],"text-font":["Noto Sans Regular"],"text-size":["interpolate",["linear"],["zoom"],14.5,11,18,13.5],
                     "text-rotation-alignment":"map","text-pitch-alignment":"viewport","symbol-spacing":320},
           "paint":{"text-color":"$roadLabel","text-halo-color":"$halo","text-halo-width":1.6}},
          {"id":"poi-label","type":"symbol","source":"omt","source-layer":"poi","minzoom":15,
           "filter":["all",["!",["within",${RoadData.POLY}]],["match",["get","class"],["place_of_worship","fuel","school","shop","grocery","hospital","pharmacy","bank","cafe","restaurant","marketplace"],true,false]],
           "layout":{"text-field":$NAME,"text-font":["Noto Sans Regular"],"text-size":11,"text-anchor":"top","text-offset":[0,0.4],"text-max-width":8,
                     "icon-image":["match",["get","class"],"place_of_worship","pin-mosque","school","pin-school","marketplace","pin-bazaar","grocery","pin-bazaar","shop","pin-bazaar","fuel","pin-fuel","hospital","pin-hospital","pharmacy","pin-hospital","pin-other"],
                     "icon-anchor":"bottom","icon-pitch-alignment":"viewport","icon-rotation-alignment":"viewport","icon-size":0.8,"text-optional":true},
           "paint":{"text-color":["match",["get","class"],"place_of_worship","#0E8A5F","fuel","#1E2422","school","#2F5FA8","hospital","#C42B2B","pharmacy","#C42B2B","#B5651D"],
                    "text-halo-color":"$bg","text-halo-width":1.6}},
          {"id":"place-label","type":"symbol","source":"omt","source-layer":"place",
           "filter":["match",["get","class"],["city","town","village","suburb","neighbourhood"],true,false],
           "layout":{"text-field":$NAME,"text-font":["Noto Sans Regular"],"text-size":["match",["get","class"],["city","town"],15,12]},
           "paint":{"text-color":"$label","text-halo-color":"$halo","text-halo-width":2}}
         ]}
        """.trimIndent()
    }
}
