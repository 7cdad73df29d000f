/*
 * The street graph and places behind the replacement routing (OSRM) and geocoding (Nominatim)
 * endpoints, read from stubs/uychi-map.txt: snapping a point to the nearest street, the fastest path
 * between two snapped points (Dijkstra over travel time), nearest street / place / neighbourhood.
 */
package uz.gotaksi.stubs

import java.io.File
import java.util.PriorityQueue
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot

internal class Point(val lat: Double, val lng: Double) {
    /** Metres east and north of [o], flat-earth: enough within a town. */
    fun east(o: Point) = (lng - o.lng) * 111_320.0 * cos(o.lat * PI / 180)
    fun north(o: Point) = (lat - o.lat) * 110_540.0
    fun metersTo(o: Point) = hypot(o.east(this), o.north(this))
    fun bearingTo(o: Point) = (atan2(o.east(this), o.north(this)) * 180 / PI + 360) % 360
    fun toward(o: Point, t: Double) = Point(lat + (o.lat - lat) * t, lng + (o.lng - lng) * t)
}

internal class Street(val name: String, val speedKmh: Double, val ring: Boolean)

internal class Place(val key: String, val value: String, val name: String, val at: Point)

internal class Node(val at: Point) { val out = ArrayList<Edge>() }

internal class Edge(val from: Node, val to: Node, val street: Street) {
    val meters = from.at.metersTo(to.at)
    val seconds get() = meters / street.speedKmh * 3.6
    val bearing get() = from.at.bearingTo(to.at)
}

/** A point on [edge] at fraction [t] of its length. */
internal class Snap(val edge: Edge, val t: Double) { val at = edge.from.at.toward(edge.to.at, t) }

internal object StreetMap {
    val edges = ArrayList<Edge>()
    val places = ArrayList<Place>()
    var town = listOf<String>()

    init {
        val nodes = HashMap<String, Node>()
        File("stubs/uychi-map.txt").forEachLine { line ->
            if (line.length < 2 || line[0] == '#') return@forEachLine
            val f = line.substring(2).split('|')
            when (line[0]) {
                't' -> town = f
                'p' -> places += Place(f[0].substringBefore('='), f[0].substringAfter('=', ""), f[1], point(f[2]))
                's', 'r' -> {
                    val street = Street(f[0], f[1].toDouble(), line[0] == 'r')
                    f[2].split(' ').map { nodes.getOrPut(it) { Node(point(it)) } }.zipWithNext { a, b ->
                        edges += Edge(a, b, street).also { a.out += it }
                        if (!street.ring) edges += Edge(b, a, street).also { b.out += it }
                    }
                }
            }
        }
    }

    private fun point(s: String) = Point(s.substringBefore(',').toDouble(), s.substringAfter(',').toDouble())

    /** Angle from [a] to [b] in -180..180, positive clockwise. */
    fun turn(a: Double, b: Double) = ((b - a + 540) % 360) - 180

    /** Nearest point on a street; with a bearing, only on a way driven within [range] of it. */
    fun snap(p: Point, bearing: Double? = null, range: Double = 180.0): Snap? = edges
        .filter { bearing == null || abs(turn(it.bearing, bearing)) <= range }
        .map { e ->
            val ex = e.to.at.east(e.from.at); val ny = e.to.at.north(e.from.at)
            val t = ((p.east(e.from.at) * ex + p.north(e.from.at) * ny) / (ex * ex + ny * ny)).coerceIn(0.0, 1.0)
            Snap(e, t)
        }.minByOrNull { it.at.metersTo(p) }

    fun reverseOf(e: Edge) = e.to.out.firstOrNull { it.to === e.from && it.street === e.street }

    /**
     * Fastest path (edges, the first and last cut at the snapped points) from [a] to [b]; with
     * [onlyForward] the start leaves along a's edge direction. [cost] weights an edge's seconds.
     */
    fun path(a: Snap, b: Snap, onlyForward: Boolean, cost: (Edge) -> Double = { it.seconds }): List<Edge>? {
        val start = Node(a.at); val end = Node(b.at)
        start.out += Edge(start, a.edge.to, a.edge.street)
        reverseOf(a.edge)?.takeIf { !onlyForward }?.let { start.out += Edge(start, it.to, it.street) }
        // The target is reached from either end of its edge, along a way that may be driven.
        val last = HashMap<Node, Edge>()
        last[b.edge.from] = Edge(b.edge.from, end, b.edge.street)
        reverseOf(b.edge)?.let { last[it.from] = Edge(it.from, end, it.street) }
        // Both points on one edge, in driving order: straight there.
        val sameWay = listOfNotNull(a.edge, reverseOf(a.edge).takeIf { !onlyForward }).firstOrNull { e ->
            val from = if (e === a.edge) a.t else 1 - a.t
            val to = if (e === b.edge) b.t else if (reverseOf(e) === b.edge) 1 - b.t else -1.0
            to >= from
        }
        if (sameWay != null) start.out += Edge(start, end, sameWay.street)
        val dist = HashMap<Node, Double>().apply { put(start, 0.0) }
        val via = HashMap<Node, Edge>()
        val queue = PriorityQueue<Pair<Double, Node>>(compareBy { it.first }).apply { add(0.0 to start) }
        while (queue.isNotEmpty()) {
            val (d, n) = queue.poll()
            if (n === end) break
            if (d > dist[n]!!) continue
            for (e in n.out + listOfNotNull(last[n])) {
                val nd = d + cost(e)
                if (nd < (dist[e.to] ?: Double.MAX_VALUE)) { dist[e.to] = nd; via[e.to] = e; queue.add(nd to e.to) }
            }
        }
        if (end !in via) return null
        // A snap onto a node leaves an edge of no length, which would read as a turn.
        return generateSequence(via[end]) { via[it.from] }.toList().reversed()
            .filter { it.meters > 0.5 }.ifEmpty { listOf(Edge(start, end, a.edge.street)) }
    }

    fun nearestPlace(p: Point, within: Double, suburb: Boolean) = places
        .filter { (it.key == "suburb") == suburb && it.at.metersTo(p) <= within }
        .minByOrNull { it.at.metersTo(p) }

    /** Nominatim's address of a point: place within 60 m, street within 150 m, neighbourhood, town. */
    fun address(p: Point): Map<String, String> = buildMap {
        nearestPlace(p, 60.0, false)?.let { put(it.key, it.name) }
        snap(p)?.takeIf { it.at.metersTo(p) <= 150 && !it.edge.street.ring }?.let { put("road", it.edge.street.name) }
        nearestPlace(p, 1500.0, true)?.let { put("suburb", it.name) }
        listOf("town", "county", "state", "country").zip(town).forEach { (k, v) -> put(k, v) }
        put("country_code", "uz")
    }
}
