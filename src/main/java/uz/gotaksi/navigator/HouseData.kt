/*
 * Builds an in-memory index of building outlines and answers point-in-building and
 * nearby-buildings queries for a map. Vertex text from the bundled houses.txt asset and any added
 * tile files is parsed into flat lat/lng integer arrays (1e-5 degree units), with start offsets
 * marking where each ring begins. Rings are bucketed in a grid keyed by the cell of their first
 * vertex. load and addTile run build under one mutex, and contains, around and centers read the
 * arrays build publishes, holding the lock that build publishes them under.
 */
package uz.gotaksi.navigator

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/**
 * Tezkor bino qidiruv: nuqta atrofidagi grid kataklarida turgan poligonlar.
 * houses.txt va .gtak tile'lar — "lat lng dlat dlng ..." (1e-5 daraja) formatida.
 * Parse Default dispatcherda bajariladi.
 */
object HouseData {
    /**
     * Holds ringCount+1 offsets: ring i owns lat/lng indices start[i] until start[i+1], so the
     * last entry is the total vertex count.
     */
    internal var start = IntArray(0)   // ring boshi: lat[], lng[]
    internal var lat = IntArray(0)      // 1e-5 daraja
    internal var lng = IntArray(0)
    internal var height = FloatArray(0)
    /**
     * Maps a cell key from key() to the indices of rings whose first vertex lies in that cell.
     */
    internal val grid = HashMap<Long, IntArray>()
    internal val tileFiles = ArrayList<File>()
    private val lock = Mutex()
    val loaded = MutableStateFlow(false)
    val version = MutableStateFlow(0)
    /** Indeks qayta qurilganda true qilinadi. */
    @Volatile var houseCellReset = false

    /**
     * Grid cell size in degrees; key, contains and around must all use it.
     */
    private val CELL = 0.008

    /** Uylar va .gtak tile'larni o'qiydi; allaqachon yuklangan bo'lsa hech narsa qilmaydi. */
    suspend fun load(ctx: Context) = lock.withLock {
        if (loaded.value) return@withLock
        build(ctx)
    }

    /** Yangi .gtak tile qo'shilganda indexni qayta quradi va versiyani oshiradi. */
    suspend fun addTile(ctx: Context, file: File) = lock.withLock {
        // A path already added is ignored. Otherwise build rereads every source from scratch,
        // houses.txt included, and only then is version bumped.
        if (tileFiles.any { it.path == file.path }) return@withLock
        tileFiles += file
        build(ctx)
        version.value++
    }

    private suspend fun build(ctx: Context) = withContext(Dispatchers.Default) {
        val starts = ArrayList<Int>(130_000)
        var lat = IntArray(700_000)
        var lng = IntArray(700_000)
        var pi = 0
        // Toza uylar + barcha .gtak tile'lar — bir xil format (lat lng dlat dlng ...)
        val sources = mutableListOf<Pair<Boolean, () -> java.io.Reader>>(
            false to { ctx.assets.open("houses.txt").reader() },
        )
        // The asset is always read first, then tile files in the order they were added.
        for (f in tileFiles) sources += true to { f.inputStream().reader() }
        for ((isTileFile, open) in sources)
        // An exception, such as a missing asset or a non-numeric field, stops only the current
        // source; rings already added from it are kept and the next source is read.
        runCatching {
            open().buffered().useLines { seq ->
                for (line in seq) {
                    if (line.isEmpty()) continue
                    val parts = line.split(' ')
                    // Six fields are the minimum for three vertices, the fewest a polygon needs.
                    if (parts.size < 6) continue
                    // .gtak tile'dagi shu to'rtburchak ichidagi uylar o'tkazib yuboriladi
                    if (isTileFile) {
                        val tlat = parts[0].toInt() / 1e5
                        val tlng = parts[1].toInt() / 1e5
                        // A tile ring is dropped when its first vertex falls inside this fixed
                        // box; rings from houses.txt are never filtered.
                        val inside = tlat in RoadData.S..RoadData.N && tlng in RoadData.W..RoadData.E
                        if (inside) continue
                    }
                    starts += pi
                    // The first pair is absolute and every later pair is a delta added to the
                    // previous vertex, so "100 200 3 -1 2 2" gives (100,200), (103,199),
                    // (105,201).
                    var la = parts[0].toInt(); var ln = parts[1].toInt()
                    var k = 2
                    while (true) {
                        // Both arrays double together before a write would run past the end.
                        if (pi + 1 >= lat.size) {
                            lat = lat.copyOf(lat.size shl 1); lng = lng.copyOf(lng.size shl 1)
                        }
                        // A trailing unpaired field is never read, because the loop stops when
                        // fewer than two fields remain.
                        lat[pi] = la; lng[pi] = ln; pi++
                        if (k + 1 >= parts.size) break
                        la += parts[k].toInt(); ln += parts[k + 1].toInt(); k += 2
                    }
                }
            }
        }
        val ri = starts.size
        val s = IntArray(ri + 1)
        for (i in 0 until ri) s[i] = starts[i]
        // The sentinel lets start[i+1] work for the last ring.
        s[ri] = pi
        // Readers take the same lock, so they never see a half-built index.
        synchronized(this) {
            HouseData.start = s
            HouseData.lat = lat
            HouseData.lng = lng
            height = FloatArray(ri)
            val tmp = HashMap<Long, ArrayList<Int>>()
            for (i in 0 until ri) {
                val a = area(i)
                // 0..1 deterministik "hash"
                val jit = (((i * 2654435761L) ushr 16) and 7) / 7f
                // Area buckets pick a base height plus a jittered range, e.g. area 100 with jit 0.5
                // gives 3.4 + 0.7 = 4.1.
                height[i] = when {
                    a < 40  -> 2.6f + jit * 0.6f   // 1 qavat
                    a < 220 -> 3.4f + jit * 1.4f   // 1-2
                    a < 700 -> 6f + jit * 3f       // 2 qavat
                    else    -> 12f + jit * 6f      // ko'p qavat
                }
                val c = key(lat[start[i]] / 1e5, lng[start[i]] / 1e5)
                tmp.getOrPut(c) { ArrayList() }.add(i)
            }
            grid.clear()
            for ((c, l) in tmp) grid[c] = l.toIntArray()
            houseCellReset = true
            loaded.value = true
        }
    }

    /**
     * The row goes in the high 32 bits and the masked column in the low 32, so a negative column
     * cannot spill into the row; lat 41.0 gives row floor(41.0 / 0.008) = 5125.
     */
    internal fun key(la: Double, lo: Double): Long =
        (Math.floor(la / CELL).toLong() shl 32) xor (Math.floor(lo / CELL).toLong() and 0xffffffffL)

    // Poligon maydoni (taxminan m², ekvirektangulyar proyeksiya)
    internal fun area(i: Int): Double {
        val st = start[i]; val en = start[i + 1]
        if (en - st < 3) return 0.0
        val cl = Math.cos(Math.toRadians(lat[st] / 1e5)) * 1.1132
        var a = 0.0
        for (p in st until en) {
            val q = if (p + 1 == en) st else p + 1
            a += (lng[p] - lng[st]) * cl * (lat[q] - lat[st]) * 1.1054 -
                 (lng[q] - lng[st]) * cl * (lat[p] - lat[st]) * 1.1054
        }
        return kotlin.math.abs(a) / 2
    }

    fun cellOf(p: Pt): Long = key(p.lat, p.lng)

    fun contains(p: Pt): Boolean {
        synchronized(this) {
            if (!loaded.value) return false
            val la = p.lat * 1e5; val lo = p.lng * 1e5
            // All 3x3 neighbouring cells are searched because a ring is filed only under its first
            // vertex, so its body can reach into an adjacent cell.
            val cy = Math.floor(p.lat / CELL).toLong(); val cx = Math.floor(p.lng / CELL).toLong()
            for (dy in -1..1) for (dx in -1..1) {
                val ids = grid[((cy + dy) shl 32) xor ((cx + dx) and 0xffffffffL)] ?: continue
                for (i in ids) {
                    val st = start[i]; val en = start[i + 1]
                    // Cheap rejection: rings whose first vertex is more than 600 lat or 800 lng units
                    // away are skipped before the even-odd ray test below.
                    if (kotlin.math.abs(lat[st] - la) > 600 || kotlin.math.abs(lng[st] - lo) > 800) continue
                    var c = false
                    var j = en - 1
                    for (k in st until en) {
                        val yi = lat[k].toDouble(); val yj = lat[j].toDouble()
                        if ((yi > la) != (yj > la) &&
                            lo < (lng[j] - lng[k]) * (la - yi) / (yj - yi) + lng[k]) c = !c
                        j = k
                    }
                    if (c) return true
                }
            }
            return false
        }
    }

    /** Oxirgi around() chaqiruvidagi binolar markazlari. */
    var lastCenters: FeatureCollection? = null
        private set

    /** Nuqta atrofidagi (cells katak radiusida) uylar; "h" — balandlik. */
    fun around(c: Pt, cells: Int = 2): FeatureCollection {
        synchronized(this) {
            val feats = ArrayList<Feature>()
            val ids = ArrayList<Int>()
            val cy = Math.floor(c.lat / CELL).toLong(); val cx = Math.floor(c.lng / CELL).toLong()
            for (dy in -cells..cells) for (dx in -cells..cells) {
                val arr = grid[((cy + dy) shl 32) xor ((cx + dx) and 0xffffffffL)] ?: continue
                for (i in arr) {
                    val st = start[i]; val en = start[i + 1]
                    val pts = ArrayList<Point>(en - st + 1)
                    for (k in st until en) pts += Point.fromLngLat(lng[k] / 1e5, lat[k] / 1e5)
                    // Repeats the first point to close the ring, because stored rings are not closed.
                    pts += pts[0]
                    feats += Feature.fromGeometry(Polygon.fromLngLats(listOf(pts))).apply {
                        addNumberProperty("h", height[i])
                    }
                    ids += i
                }
            }
            lastCenters = centers(ids)
            return FeatureCollection.fromFeatures(feats)
        }
    }

    /**
     * Each centre is the plain average of the ring's vertices, not the area centroid; sums are in
     * 1e-5 units and are scaled back to degrees.
     */
    private fun centers(ids: List<Int>): FeatureCollection {
        val pts = ArrayList<Feature>(ids.size)
        for (i in ids) {
            val st = start[i]; val en = start[i + 1]
            var sx = 0.0; var sy = 0.0
            for (k in st until en) { sx += lat[k]; sy += lng[k] }
            val n = (en - st).toDouble()
            // Point.fromLngLat takes longitude first, so the lng sum sy precedes the lat sum sx.
            pts += Feature.fromGeometry(Point.fromLngLat(sy / n / 1e5, sx / n / 1e5))
        }
        return FeatureCollection.fromFeatures(pts)
    }
}
