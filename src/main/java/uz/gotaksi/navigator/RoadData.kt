/*
 * Loads a road network from a bundled asset and from any added tile files, then builds three
 * things from it: a spatial grid of road indices, a directed graph for shortest paths, and
 * MapLibre FeatureCollections for the road, divider, crossing, border and signal layers. load and
 * addTile both run build under a shared mutex. build replaces roads, grid, graph, signals,
 * crossings and the layers in that order, because signal and crossing placement calls nearest on
 * the new roads and grid. nearest searches the 3x3 grid cells around a point. shortestPath snaps
 * both ends with nearest and runs Dijkstra over array-based adjacency lists.
 */
package uz.gotaksi.navigator

import android.content.Context
import java.io.File
import java.util.PriorityQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Yo'l tarmog'i: yo'llar, svetoforlar, piyodalar o'tish joylari va marshrut grafi.
 * Qo'shimcha zona fayllaridan baza ichidagi yo'llar olinmaydi.
 */
object RoadData {
    // Baza hududi chegaralari (bbox)
    const val S = 40.91;
    const val W = 71.55;
    const val N = 41.16;
    const val E = 72.08
    // Barcha hududlar MultiPolygon ko'rinishida
    val POLY: String
        get() = """{"type":"MultiPolygon","coordinates":[""" + areas.joinToString(",") { b ->
            "[[[${b.w},${b.s}],[${b.e},${b.s}],[${b.e},${b.n}],[${b.w},${b.n}],[${b.w},${b.s}]]]"
        } + """]}"""
    /**
     * Set to true at the very end of build. load skips building once it is true, and shortestPath
     * returns null while it is false.
     */
    val loaded = MutableStateFlow(false)
    // Qo'shimcha yuklangan zona fayllari
    internal val tileFiles = ArrayList<File>()
    /**
     * The first box is the fixed base bbox, and each addTile appends its own box. inArea and POLY
     * read every box, while inBase checks only the constants.
     */
    private val areas = mutableListOf(Box(S, W, N, E))
    /**
     * addTile and load hold this lock around build, so two builds started through them never
     * overlap.
     */
    private val mutex = kotlinx.coroutines.sync.Mutex()
    val version = MutableStateFlow(0)   // har yangi zona qo'shilganda +1

    /**
     * The grid stores positions in this list, so roads and grid must be replaced together, as
     * build does.
     */
    var roads: List<Road> = emptyList()
        private set
    var signals: List<Signal> = emptyList()
        private set
    var crossings: List<Crossing> = emptyList()
        private set

    /**
     * All four layers stay null until the first build. borderFc also stays null if building the
     * border throws.
     */
    var roadsFc: FeatureCollection? = null
        private set
    var dividersFc: FeatureCollection? = null
        private set
    var crossingsFc: FeatureCollection? = null
        private set
    var borderFc: FeatureCollection? = null
        private set

    /**
     * On a new path the whole network is re-parsed from every source, not just the new file, and
     * version is bumped only after that build returns. A duplicate path returns early with no
     * rebuild and no bump.
     */
    suspend fun addTile(ctx: Context, file: File, s: Double, w: Double, n: Double, e: Double) {
        mutex.withLockCompat<Unit> {
            if (tileFiles.any { it.path == file.path }) return@withLockCompat
            tileFiles += file
            areas += Box(s, w, n, e)
            build(ctx)
            version.value++
        }
    }

    // Blokni qulf ostida bajaradi; qulf blokdan keyin har doim bo'shatiladi
    private suspend fun <T> Mutex.withLockCompat(block: suspend () -> T): T {
        // lock() sits outside try, so finally unlocks only a lock actually taken. An early
        // return@withLockCompat inside block still releases it.
        lock()
        try {
            return block()
        } finally {
            unlock()
        }
    }

    /**
     * A second call after a finished build does nothing. If build throws past its runCatching
     * blocks, loaded stays false and the next call builds again.
     */
    suspend fun load(ctx: Context) = mutex.withLockCompat { if (!loaded.value) build(ctx) }

    /**
     * Bounds are inclusive on every box, so a point exactly on any box edge counts as inside.
     */
    fun inArea(p: Pt) = areas.any { p.lat in it.s..it.n && p.lng in it.w..it.e }

    /**
     * Runs on Dispatchers.Default. Each source is parsed inside its own runCatching, so an
     * exception stops only that source, and roads already added from it and from earlier sources
     * are kept.
     */
    internal suspend fun build(ctx: Context) = withContext(Dispatchers.Default) {
        val rs = ArrayList<Road>(21000)
        val lights = ArrayList<Pt>(); val draw = ArrayList<Pt>()
        // Avval asosiy fayl, so'ng qo'shilgan zona fayllari (external = true)
        val sources = ArrayList<Pair<String, Boolean>>().apply {
            add("roads.txt" to false)
            tileFiles.forEach { add(it.absolutePath to true) }
        }
        for ((path, external) in sources) runCatching {
            val reader = if (external) File(path).reader() else ctx.assets.open(path).reader()
            reader.buffered().useLines { lines ->
                for (raw in lines) {
                    if (raw.isEmpty()) continue
                    if (external) {
                        // Qatorning birinchi nuqtasi: 'W' qatorida 6-7 bo'lakdan, aks holda 2-3 maydondan
                        val first = when {
                            raw[0] == 'W' -> raw.split(*charArrayOf(), limit = 8)
                            else -> null
                        }
                        val p = when {
                            first != null && first.size >= 7 ->
                                first[5].toInt() to first[6].toInt()
                            else -> {
                                // The first integer starts at index 2 and runs to the next space;
                                // the second runs to the following space or the end of the line.
                                // For example, "X 4100000 7170000 …" gives 4100000 and 7170000,
                                // that is 41.0 and 71.7. That point lies inside the base bbox, so
                                // the line is skipped.
                                val s = raw.indexOf(' ', 2); val a = s + 1
                                var e = raw.indexOf(' ', a); if (e < 0) e = raw.length
                                raw.substring(2, s).toInt() to raw.substring(a, e).trim().toInt()
                            }
                        }
                        // Baza ichidagi qatorlar tashqi fayldan olinmaydi
                        val (qx, qy) = p
                        if (inBase(qx / 100000.0, qy / 100000.0)) continue
                    }
                    val parts = raw.split(*charArrayOf(), limit = 2)
                    // name is empty when the line has no second part.
                    val name = parts.getOrNull(1)?.trim()?.let { PoiData.uzName(it) } ?: ""
                    val f = parts[0].trim().split(' ')
                    when (f[0]) {
                        "" -> lights += Pt(f[1].toInt() / 100000.0, f[2].toInt() / 100000.0)
                        "" -> draw += Pt(f[1].toInt() / 100000.0, f[2].toInt() / 100000.0)
                        "" -> {
                            // Road record layout: class, lanes, a oneway flag that is "1" for
                            // one-way, maxspeed, then integer lat/lng pairs scaled by 1e5. np
                            // ignores an odd trailing field: 9 fields give 2 points, while 8
                            // fields give 1 point and the line is dropped.
                            val cls = f[1]; val lanes = f[2].toInt(); val oneway = f[3] == "1"
                            val maxspeed = f[4].toInt(); val np = (f.size - 5) / 2
                            // continue applies to the line loop, so a road with fewer than two
                            // points is never added.
                            if (np < 2) continue
                            val tla = DoubleArray(np); val tln = DoubleArray(np)
                            for (k in 0 until np) { tla[k] = f[5 + 2 * k].toInt() / 100000.0; tln[k] = f[6 + 2 * k].toInt() / 100000.0 }
                            // The _link suffix is stripped before mapping. "trunk_link" becomes
                            // trunk with link = true, "motorway" becomes trunk, and any unlisted
                            // class such as "residential" becomes minor.
                            val roadClass = when (cls.removeSuffix("_link")) {
                                "motorway", "trunk" -> "trunk"; "primary" -> "primary"; "secondary" -> "secondary"
                                "tertiary" -> "tertiary"; "service" -> "service"; else -> "minor"
                            }
                            val link = cls.endsWith("_link")
                            // Qator kengligi yo'l sinfiga qarab
                            val width = when (roadClass) { "trunk", "primary" -> 3.5; "secondary", "tertiary" -> 3.25; "service" -> 3.0; else -> if (cls == "living_street") 2.6 else 2.9 }
                            // Qatorlar soni: fayldagi qiymat 1..10 bo'lsa o'sha, aks holda sinf va bir tomonlamalikka qarab
                            val laneCount = if (lanes in 1..10) lanes else if (link || roadClass == "service") 1
                                else if (!oneway) (if (roadClass == "trunk" || roadClass == "primary") 4 else 2)
                                else if (roadClass == "trunk" || roadClass == "primary") 2 else 1
                            rs += Road(cls, roadClass, laneCount, width, oneway, maxspeed, tla, tln, name)
                        }
                    }
                }
            }
        }
        // Each road's index goes into the cell of each of its vertices. Because roads are
        // processed in order, repeated entries for one road are always adjacent at the list's end,
        // so the last() check keeps each road at most once per cell.
        grid.clear()
        rs.forEachIndexed { i, r -> for (k in r.lat.indices) {
            val bl = cell(r.lat[k], r.lng[k])
            val l = grid.getOrPut(bl) { ArrayList(4) }
            if (l.isEmpty() || l.last() != i) l += i
        } }
        // roads must be assigned before buildGraph and before nearest is called below, since
        // nearest reads roads and grid.
        roads = rs
        buildGraph(rs)
        // A light with no road within 30 m is dropped. The others are moved off the snapped point,
        // perpendicular to the segment bearing (bearing + 90), by half the road width plus 2.
        signals = lights.mapNotNull { p ->
            val n = nearest(p, 30.0) ?: return@mapNotNull null
            val off = n.road.width / 2.0 + 2
            val ap = offsetPt(n.at, n.bearing + 90, off)
            // The phase comes from xor-ing the scaled coordinates. The double modulo maps negative
            // remainders into range: h = -7 gives -7 % 60 = -7, then (-7 + 60) % 60 = 53.
            val h = ((p.lat * 1e5).toLong() xor (p.lng * 1e5).toLong()).toInt()
            Signal(ap, (h % 60 + 60) % 60)   // koordinatadan olingan faza (0..59)
        }
        // A crossing is placed only when a road lies within 15 m, and it takes that segment's
        // bearing and the road's width.
        crossings = draw.mapNotNull { p ->
            val n = nearest(p, 15.0) ?: return@mapNotNull null
            Crossing(n.at, n.bearing, n.road.width)
        }

        // The layers read the lists assigned above, so they must be built after them.
        roadsFc = buildRoads(); dividersFc = buildDividers(); crossingsFc = buildCrossings()
        borderFc = runCatching { buildBorder(ctx) }.getOrNull()
        loadExtra(ctx)
        // Set only after every field above has been assigned.
        loaded.value = true
    }

    // Katak indeksi: har katakda shu katakdan o'tadigan yo'llarning indekslari
    internal val grid = HashMap<Long, MutableList<Int>>()
    /**
     * Cell size in degrees of both latitude and longitude.
     */
    private const val CELL = 0.002
    /**
     * Packs the row into the high 32 bits and the column into the low 32 bits. The mask stops a
     * negative column from sign-extending over the row. For example, lat 41.0 gives row 20500 and
     * lng 71.7 gives column 35850.
     */
    private fun cell(lat: Double, lng: Double): Long =
        (Math.floor(lat / CELL).toLong() shl 32) xor (Math.floor(lng / CELL).toLong() and 0xFFFFFFFFL)

    /**
     * seg is the index of the segment's first vertex in the road arrays. dist is the true
     * distance, without the service penalty added in nearest.
     */
    class Near(val road: Road, val at: Pt, val bearing: Double, val dist: Double, val seg: Int = 0)

    // p atrofidagi 3x3 katakdan eng yaqin yo'l segmenti. heading berilsa, ikki tomonlama
    // yo'lda yo'nalish (bearing) harakat yo'nalishiga moslanadi.
    fun nearest(p: Pt, maxM: Double, heading: Double? = null): Near? {
        // Hududdan tashqarida yo'l qidirilmaydi
        if (!inArea(p)) return null
        if (roads.isEmpty()) return null
        // Projects onto a local flat plane in metres, centred on p. Metres per degree of longitude
        // shrink with cos(lat).
        val mLon = 111320.0 * Math.cos(Math.toRadians(p.lat)); val mLat = 110540.0
        val cand = HashSet<Int>()
        val ci = Math.floor(p.lat / CELL).toLong(); val cj = Math.floor(p.lng / CELL).toLong()
        // The key must be built exactly as in cell(), or the lookup misses.
        for (di in -1..1) for (dj in -1..1) grid[((ci + di) shl 32) xor ((cj + dj) and 0xFFFFFFFFL)]?.let { cand += it }
        // bb starts at maxM, so only candidates scoring strictly below maxM are accepted.
        var best: Near? = null; var bb = maxM
        for (idx in cand) {
            val r = roads[idx]
            for (k in 0 until r.lat.size - 1) {
                val ax = (r.lng[k] - p.lng) * mLon;        val ay = (r.lat[k] - p.lat) * mLat
                val bx = (r.lng[k + 1] - p.lng) * mLon;    val by = (r.lat[k + 1] - p.lat) * mLat
                val dx = bx - ax; val dy = by - ay; val len2 = dx * dx + dy * dy
                // Zero-length segments are skipped to avoid dividing by zero.
                if (len2 == 0.0) continue
                // t is where p projects onto the segment, clamped so that points beyond either end
                // snap to that endpoint.
                val t = (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
                val px = ax + dx * t; val py = ay + dy * t
                val dist = Math.sqrt(px * px + py * py)
                var d = dist
                // The penalty changes ranking only. A service road at 10 m scores 12 and loses to
                // another road at 11 m.
                if (r.cls == "service") d += 2  // xizmat yo'li — kuchsizroq nomzod
                if (d < bb) {
                    var b = Geo.bearing(Pt(r.lat[k], r.lng[k]), Pt(r.lat[k + 1], r.lng[k + 1]))
                    // The bearing is flipped when it differs from heading by more than 90°. For
                    // example, b = 10 and heading = 200 give (350 % 360) - 180 = 170, so b becomes
                    // 190.
                    if (heading != null && !r.oneway && Math.abs(((b - heading + 540) % 360) - 180) > 90) b = (b + 180) % 360
                    bb = d
                    // The snapped point is converted from metres back to degrees.
                    best = Near(r, Pt(p.lat + py / mLat, p.lng + px / mLon), b, dist, k)
                }
            }
        }
        return best
    }

    /**
     * A maxspeed in 5..150 is returned as is. Otherwise living_street (by hw) or a service road
     * returns null, and every other road gets 70.
     */
    fun limit(r: Road): Int? = when {
        r.maxspeed in 5..150 -> r.maxspeed
        r.hw == "living_street" || r.cls == "service" -> null
        else -> 70
    }

    /** Yo'l tarmog'ini tugunlar grafiga aylantirish. */
    private var nodeLat = IntArray(0); private var nodeLng = IntArray(0)
    private var head = IntArray(0); private var nxt = IntArray(0)
    private var to = IntArray(0); private var wt = FloatArray(0)
    private val nodeIdx = HashMap<Long, Int>()
    /**
     * Vertices with equal rounded coordinates map to one node, and that shared node is what joins
     * separate roads. A new node's index is its position in nl/nn.
     */
    private fun node(la: Int, lo: Int, nl: ArrayList<Int>, nn: ArrayList<Int>): Int {
        val k = (la.toLong() shl 32) xor (lo.toLong() and 0xFFFFFFFFL)
        return nodeIdx[k] ?: run { nl += la; nn += lo; (nl.size - 1).also { nodeIdx[k] = it } }
    }
    private fun buildGraph(rs: List<Road>) {
        nodeIdx.clear()
        val nl = ArrayList<Int>(300000); val nn = ArrayList<Int>(300000)
        val fr = ArrayList<Int>(700000); val tt = ArrayList<Int>(700000); val ww = ArrayList<Float>(700000)
        for (r in rs) {
            var prev = -1
            for (k in r.lat.indices) {
                val n = node(Math.round(r.lat[k] * 1e5).toInt(), Math.round(r.lng[k] * 1e5).toInt(), nl, nn)
                // prev != n skips repeated vertices, so no self-loop edges are created.
                if (prev >= 0 && prev != n) {
                    val d = Geo.dist(Pt(r.lat[k - 1], r.lng[k - 1]), Pt(r.lat[k], r.lng[k])).toFloat()
                    fr += prev; tt += n; ww += d
                    // A two-way road gets a reverse edge with the same weight. A one-way road gets
                    // only the forward edge.
                    if (!r.oneway) { fr += n; tt += prev; ww += d }
                }
                prev = n
            }
        }
        nodeLat = nl.toIntArray(); nodeLng = nn.toIntArray()
        head = IntArray(nodeLat.size) { -1 }
        nxt = IntArray(fr.size); to = IntArray(fr.size); wt = FloatArray(fr.size)
        // Each edge is pushed onto the front of its source's list, so edges are walked in reverse
        // insertion order.
        for (i in fr.indices) { to[i] = tt[i]; wt[i] = ww[i]; nxt[i] = head[fr[i]]; head[fr[i]] = i }
    }
    /**
     * Uses the same rounding and key layout as node(). It returns null for coordinates that never
     * became a node.
     */
    private fun nodeOf(lat: Double, lng: Double): Int? {
        val k = (Math.round(lat * 1e5) shl 32) xor (Math.round(lng * 1e5) and 0xFFFFFFFFL)
        return nodeIdx[k]
    }

    /** Deykstra bo'yicha eng qisqa yo'l. Qaytaradi: (nuqtalar, metr); boshi va oxiri eng yaqin
     *  segmentdagi nuqtalar. */
    fun shortestPath(from: Pt, dest: Pt): Pair<List<Pt>, Double>? {
        // Start and destination use different snap radii: 60 m and 120 m.
        if (!loaded.value || head.isEmpty()) return null
        val a0 = nearest(from, 60.0) ?: return null
        val b0 = nearest(dest, 120.0) ?: return null
        val dist = FloatArray(head.size) { Float.MAX_VALUE }; val prev = IntArray(head.size) { -1 }
        val pq = PriorityQueue<Long>(1024)
        // The float distance bits go in the high half and the node id in the low half. Distances
        // are non-negative, so their bit patterns order the same way as their values, and the
        // queue therefore pops the smallest distance first.
        fun push(n: Int, d: Float) { if (d < dist[n]) { dist[n] = d; pq += (d.toBits().toLong() shl 32) or n.toLong() } }
        val ra = a0.road
        val aU = nodeOf(ra.lat[a0.seg], ra.lng[a0.seg]); val aV = nodeOf(ra.lat[a0.seg + 1], ra.lng[a0.seg + 1])
        // The search is seeded from the snapped start. The segment's end node is always reachable
        // forward, and its start node only when the road is two-way.
        if (aV != null) push(aV, Geo.dist(a0.at, Pt(ra.lat[a0.seg + 1], ra.lng[a0.seg + 1])).toFloat())
        if (aU != null && !ra.oneway) push(aU, Geo.dist(a0.at, Pt(ra.lat[a0.seg], ra.lng[a0.seg])).toFloat())
        val rb = b0.road
        val exits = HashMap<Int, Float>()
        // An exit's cost is the remaining distance from that node to the snapped destination. On a
        // one-way road, only the segment's start node counts as an exit.
        nodeOf(rb.lat[b0.seg], rb.lng[b0.seg])?.let { exits[it] = Geo.dist(Pt(rb.lat[b0.seg], rb.lng[b0.seg]), b0.at).toFloat() }
        nodeOf(rb.lat[b0.seg + 1], rb.lng[b0.seg + 1])?.let { if (!rb.oneway) exits[it] = Geo.dist(Pt(rb.lat[b0.seg + 1], rb.lng[b0.seg + 1]), b0.at).toFloat() }
        if (exits.isEmpty()) return null
        var end = -1; var bestTot = Float.MAX_VALUE
        while (pq.isNotEmpty()) {
            val e = pq.poll(); val d = Float.fromBits((e ushr 32).toInt()); val n = (e and 0xFFFFFFFFL).toInt()
            // Skips stale queue entries that were superseded by a shorter distance.
            if (d > dist[n]) continue
            // Exit costs are non-negative, so no later pop can beat bestTot.
            if (d >= bestTot) break                    // qolganlari yomonroq — tugatamiz
            exits[n]?.let { if (d + it < bestTot) { bestTot = d + it; end = n } }
            var ei = head[n]
            while (ei >= 0) {
                val m = to[ei]; val nd = d + wt[ei]
                if (nd < dist[m]) { prev[m] = n; push(m, nd) }
                ei = nxt[ei]
            }
        }
        // No exit was reached from any seed.
        if (end < 0) return null
        val nodes = ArrayList<Pt>()
        var c = end
        // Seed nodes keep prev -1, which ends the backward walk.
        while (c >= 0) { nodes += Pt(nodeLat[c] / 1e5, nodeLng[c] / 1e5); c = prev[c] }
        nodes.reverse()
        // Geometriya: boshlang'ich nuqta → tugunlar → oxirgi nuqta
        return (listOf(a0.at) + nodes + listOf(b0.at)) to bestTot.toDouble()
    }

    // --- FeatureCollection qatlamlari
    internal fun buildRoads(): FeatureCollection {
        val fs = roads.map { r ->
                Feature.fromGeometry(line(r)).apply {
                    addStringProperty("class", r.cls)
                    if (r.name.isNotEmpty()) addStringProperty("name", r.name)
                    addNumberProperty("", r.width)
                    addNumberProperty("", if (r.oneway) 1 else 0)
                    // markaz chizig'i: ikki tomonlama asosiy yo'llarda, 4+ qatorda 2 ta
                    addNumberProperty("", if (r.cls in setOf("trunk","primary","secondary","tertiary") && !r.oneway) if (r.lanes >= 4) 2 else 1 else 0)
                }
            }
        return FeatureCollection.fromFeatures(fs)
    }
    internal fun buildDividers(): FeatureCollection {
        val fs = ArrayList<Feature>()
        for (r in roads) {
            if (r.cls !in setOf("trunk","primary","secondary","tertiary")) continue
            val offs = ArrayList<Double>()
            if (r.oneway) {
                // Bir tomonlama: qatorlar orasidagi chiziqlar yo'l o'qiga nisbatan siljitiladi
                for (i in 1 until r.lanes) offs += (i - r.lanes / 2.0) * r.laneW
            } else {
                // Example: a two-way road with 4 lanes gives +laneW and -laneW. With 2 lanes half
                // is 1, nothing is added, and the road is skipped below. Offset 0 is never added
                // in this branch.
                val half = r.lanes / 2; for (i in 1 until half) { offs += i * r.laneW; offs += -i * r.laneW }
            }
            if (offs.isEmpty()) continue
            val geom = line(r)
            for (o in offs) fs += Feature.fromGeometry(geom).apply { addNumberProperty("off", o) }
        }
        return FeatureCollection.fromFeatures(fs)
    }
    internal fun buildCrossings(): FeatureCollection = FeatureCollection.fromFeatures(crossings.map { c ->
        Feature.fromGeometry(Point.fromLngLat(c.at.lng, c.at.lat)).apply { addNumberProperty("rot", c.rot); addNumberProperty("", c.w) }
    })

    /** Svetoforlar holati (60 soniyalik sikl); c berilsa, faqat uning atrofidagilari. */
    fun signalsFc(nowSec: Long, c: Pt? = null): FeatureCollection {
        // Only signals within 0.014° of latitude and 0.018° of longitude of c are kept.
        val near = if (c == null) signals else signals.filter {
            Math.abs(it.at.lat - c.lat) < 0.014 && Math.abs(it.at.lng - c.lng) < 0.018
        }
        return FeatureCollection.fromFeatures(near.map { s ->
            val r = ((s.phase + nowSec) % 60L).toInt()
            val (color, left) = when {
                r < 27 -> "" to 27 - r; r < 30 -> "" to 30 - r; else -> "" to 60 - r
            }
            Feature.fromGeometry(Point.fromLngLat(s.at.lng, s.at.lat)).apply {
                addStringProperty("", color)
                addStringProperty("", left.toString())
            }
        })
    }

    // Baza tashqarisidagi qo'shimcha nuqtalar. Har satr: lat, lon, tur.
    var extraSigFc: FeatureCollection? = null
        private set
    var extraCrossFc: FeatureCollection? = null
        private set
    /**
     * Everything runs inside runCatching, so on failure both extra layers keep their previous
     * values, or stay null.
     */
    private fun loadExtra(ctx: Context) = runCatching {
        val sig = ArrayList<Feature>(); val cr = ArrayList<Feature>()
        ctx.assets.open("").bufferedReader().useLines { lines ->
            for (ln in lines) {
                val p = ln.split(*charArrayOf())
                if (p.size < 3) continue
                // Lines whose first two fields are not numbers are skipped.
                val lat = p[0].toDoubleOrNull() ?: continue
                val lon = p[1].toDoubleOrNull() ?: continue
                if (inArea(Pt(lat, lon))) continue   // hudud ichidagilar olinmaydi
                val f = Feature.fromGeometry(Point.fromLngLat(lon, lat))
                (if (p[2] == "") sig else cr) += f
            }
        }
        extraSigFc = FeatureCollection.fromFeatures(sig)
        extraCrossFc = FeatureCollection.fromFeatures(cr)
    }

    // Chegara chiziqlari: har satrda lat/lng juftlari (1e5 ga ko'paytirilgan butun sonlar)
    internal fun buildBorder(ctx: Context): FeatureCollection {
        val fs = ArrayList<Feature>()
        ctx.assets.open("uychi.txt").bufferedReader().useLines { lines ->
            for (ln in lines) {
                val t = ln.trim().split(*charArrayOf()).filter { it.isNotEmpty() }
                if (t.size < 4) continue
                // Point.fromLngLat takes longitude first, so each lat/lng pair is swapped here.
                val pts = (0 until t.size / 2).map { Point.fromLngLat(t[2 * it + 1].toInt() / 1e5, t[2 * it].toInt() / 1e5) }
                fs += Feature.fromGeometry(LineString.fromLngLats(pts))
            }
        }
        return FeatureCollection.fromFeatures(fs)
    }
    /**
     * Builds the road's geometry in longitude-latitude order, as MapLibre expects.
     */
    private fun line(r: Road): LineString = LineString.fromLngLats(r.lat.indices.map { Point.fromLngLat(r.lng[it], r.lat[it]) })

    /**
     * The bounds are stored in bbox order: south, west, north, east.
     */
    private class Box(val s: Double, val w: Double, val n: Double, val e: Double)

    /** Nuqta baza hududi ichidami. */
    fun inBase(lat: Double, lng: Double): Boolean = lat in S..N && lng in W..E
}
