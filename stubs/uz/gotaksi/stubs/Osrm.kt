/*
 * Stand-in for an OSRM server's route service, GET /route/v1/driving/lng,lat;lng,lat?... over
 * StreetMap: the fastest path per leg, up to `alternatives` other paths (the found ones made dearer
 * each round), `bearings` for the start direction, polyline5 geometry, distance, duration and steps
 * whose maneuvers (type, modifier, roundabout exit, street name, location) come from the turns.
 */
package uz.gotaksi.stubs

import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal object Osrm {
    fun route(path: String, query: Map<String, String>): String {
        val points = path.substringAfterLast('/').removeSuffix(".json").split(';')
            .map { Point(it.substringAfter(',').toDouble(), it.substringBefore(',').toDouble()) }
        val bearings = query["bearings"]?.split(';').orEmpty().map { it.split(',').mapNotNull(String::toDoubleOrNull) }
        val snaps = points.mapIndexed { i, p ->
            val b = bearings.getOrNull(i)?.takeIf { it.isNotEmpty() }
            StreetMap.snap(p, b?.get(0), b?.getOrNull(1) ?: 180.0) ?: return code("NoSegment")
        }
        val forward = { i: Int -> !bearings.getOrNull(i).isNullOrEmpty() }
        val best = snaps.zipWithNext().mapIndexed { i, (a, b) -> StreetMap.path(a, b, forward(i)) ?: return code("NoRoute") }
        val routes = mutableListOf(best)
        val wanted = query["alternatives"]?.let { it.toIntOrNull() ?: if (it == "true") 1 else 0 } ?: 0
        if (snaps.size == 2) {
            val dearer = HashMap<Edge, Double>()
            var last = best[0]
            repeat(if (wanted > 0) wanted + 2 else 0) {
                if (routes.size > wanted) return@repeat
                last.forEach { dearer[it] = (dearer[it] ?: 1.0) * 1.5 }
                last = StreetMap.path(snaps[0], snaps[1], forward(0)) { it.seconds * (dearer[it] ?: 1.0) } ?: return@repeat
                val shared = last.filter { e -> routes.any { r -> e in r[0] } }.sumOf { it.meters }
                if (last.sumOf { it.seconds } <= 1.4 * best[0].sumOf { it.seconds } && shared < 0.75 * last.sumOf { it.meters })
                    routes += listOf(last)
            }
        }
        // Steps are built whatever the steps parameter says, and overview, geometries and
        // annotations are ignored; OSRM sends steps only with steps=true and defaults to a
        // simplified overview geometry.
        return buildJsonObject {
            put("code", "Ok")
            putJsonArray("routes") { routes.forEach { add(routeJson(it)) } }
            putJsonArray("waypoints") {
                // Waypoints hold only name and location, without OSRM's hint and distance fields.
                snaps.forEach { s -> addJsonObject { put("name", s.edge.street.name); location(s.at) } }
            }
        }.toString()
    }

    /**
     * Errors carry only the code; OSRM also sends a message text.
     */
    private fun code(code: String) = buildJsonObject { put("code", code) }.toString()

    private fun JsonObjectBuilder.location(p: Point) =
        putJsonArray("location") { add(p.lng); add(p.lat) }

    private fun JsonObjectBuilder.size(edges: List<Edge>) {
        put("distance", (edges.sumOf { it.meters } * 10).roundToLong() / 10.0)
        put("duration", (edges.sumOf { it.seconds } * 10).roundToLong() / 10.0)
    }

    /**
     * Routes and legs here lack OSRM's weight, weight_name and summary fields.
     */
    private fun routeJson(legs: List<List<Edge>>): JsonObject = buildJsonObject {
        put("geometry", polyline(listOf(legs[0][0].from.at) + legs.flatten().map { it.to.at }))
        size(legs.flatten())
        putJsonArray("legs") { legs.forEach { leg -> addJsonObject { size(leg); putJsonArray("steps") { steps(leg).forEach { add(it) } } } } }
    }

    private class Turn(val index: Int, val type: String, val modifier: String, val name: String, val exit: Int? = null)

    private fun steps(leg: List<Edge>): List<JsonObject> {
        val turns = mutableListOf(Turn(0, "depart", "", leg[0].street.name))
        for (i in 1 until leg.size) {
            val a = leg[i - 1]; val b = leg[i]
            if (a.street.ring) continue
            if (b.street.ring) {
                // Exits are counted at the ring's nodes with a way off it, up to the one the path takes.
                var j = i; var exit = 0
                while (j < leg.size && leg[j].street.ring) { if (leg[j].to.out.any { !it.street.ring }) exit++; j++ }
                val out = leg.getOrNull(j) ?: leg.last()
                turns += Turn(i, "roundabout", modifier(StreetMap.turn(a.bearing, out.bearing)), out.street.name, exit)
                continue
            }
            val angle = StreetMap.turn(a.bearing, b.bearing)
            val type = when {
                b.street.name != a.street.name -> if (abs(angle) < 30) "new name" else "turn"
                abs(angle) >= 30 && b.from.out.size > 2 -> "continue"
                else -> continue
            }
            turns += Turn(i, type, modifier(angle), b.street.name)
        }
        turns += Turn(leg.size, "arrive", "", leg.last().street.name)
        /**
         * Steps lack OSRM's geometry, mode and intersections, and maneuvers lack bearing_before
         * and bearing_after.
         */
        return turns.mapIndexed { k, t ->
            buildJsonObject {
                put("name", t.name)
                size(leg.subList(t.index, turns.getOrNull(k + 1)?.index ?: leg.size))
                putJsonObject("maneuver") {
                    put("type", t.type)
                    if (t.modifier.isNotEmpty()) put("modifier", t.modifier)
                    t.exit?.let { put("exit", it) }
                    location(leg.getOrNull(t.index)?.from?.at ?: leg.last().to.at)
                }
            }
        }
    }

    /** Turn angle (positive = right) as an OSRM modifier. */
    private fun modifier(angle: Double): String {
        val side = if (angle > 0) "right" else "left"
        return when (abs(angle)) {
            in 0.0..20.0 -> "straight"
            in 20.0..60.0 -> "slight $side"
            in 60.0..140.0 -> side
            in 140.0..170.0 -> "sharp $side"
            else -> "uturn"
        }
    }

    /** Google's encoded polyline at 1e-5 precision. */
    fun polyline(points: List<Point>): String = buildString {
        var lat = 0L; var lng = 0L
        fun put(delta: Long) {
            var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
            while (v >= 0x20) { append(((0x20 or (v and 0x1f).toInt()) + 63).toChar()); v = v shr 5 }
            append((v + 63).toInt().toChar())
        }
        for (p in points) {
            val a = (p.lat * 1e5).roundToLong(); val b = (p.lng * 1e5).roundToLong()
            put(a - lat); put(b - lng); lat = a; lng = b
        }
    }
}
