/*
 * Geometric helpers for routes on the Earth's surface: great-circle distance, compass bearing, the
 * position at a given distance along a route, and snapping a GPS fix onto a route. pointAt and
 * project both rely on NavRoute keeping cum parallel to points. In that array, cum[i] is the
 * distance along the route up to points[i]. pointAt turns a distance into a position, and project
 * turns a position back into a distance plus a segment index.
 */
package uz.gotaksi.navigator

import androidx.compose.runtime.State
import java.util.Locale
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {

    /** Metrda masofa (haversine). */
    fun dist(a: Pt, b: Pt): Double {
        // Mean Earth radius in metres, so the result comes out in metres.
        val r = 6371000.0
        val dLat = (b.lat - a.lat) * (PI / 180); val dLng = (b.lng - a.lng) * (PI / 180)
        val s = sin(dLat / 2) * sin(dLat / 2) +
            cos(a.lat * (PI / 180)) * cos(b.lat * (PI / 180)) * (sin(dLng / 2) * sin(dLng / 2))
        return r * 2 * asin(sqrt(s))
    }

    /** a→b yo'nalishi darajada (0 = shimol, soat yo'nalishida). */
    fun bearing(a: Pt, b: Pt): Double {
        val la1 = a.lat * (PI / 180); val la2 = b.lat * (PI / 180)
        val dLng = (b.lng - a.lng) * (PI / 180)
        val y = sin(dLng) * cos(la2)
        val x = cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(dLng)
        // atan2 gives -180..180 degrees; adding 360 and taking the remainder maps it into 0..360,
        // e.g. -90 becomes 270 (due west).
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /** Yo'l bo'ylab [along] metrdagi nuqta + shu segment yo'nalishi. */
    fun pointAt(r: NavRoute, along: Double): Pair<Pt, Double> {
        val pts = r.points
        if (pts.size < 2) return pts.first() to 0.0
        // The first cumulative distance past along marks the segment end; for example, cum [0,
        // 100, 250] with along 120 gives index 2, so seg is 1.
        var seg = r.cum.indexOfFirst { it > along } - 1
        // No larger entry means along is at or beyond the route end, so the last segment is used;
        // a non-positive along uses the first segment.
        if (seg < 0) seg = if (along <= 0) 0 else pts.size - 2
        seg = seg.coerceIn(0, pts.size - 2)
        val a = pts[seg]; val b = pts[seg + 1]
        // A zero-length segment would divide by zero, so it falls back to 1 metre.
        val segLen = (r.cum[seg + 1] - r.cum[seg]).takeIf { it > 0 } ?: 1.0
        val t = ((along - r.cum[seg]) / segLen).coerceIn(0.0, 1.0)
        // Linear interpolation in degrees; continuing the example, t = 20/150 of the way from
        // points[1] to points[2].
        val lat = a.lat + (b.lat - a.lat) * t; val lng = a.lng + (b.lng - a.lng) * t
        return Pt(lat, lng) to bearing(a, b)
    }

    /** GPS lokatsiyasini yo'lga tushiramiz: yo'l bo'ylab masofa, metr bilan farq, indeks.
     *  Qidiruv [fromIdx] dan 5 nuqta oldindan boshlanadi. */
    fun project(p: Pt, r: NavRoute, fromIdx: Int = 0): Triple<Double, Double, Int> {
        // Local flat frame in metres centred on p, so p is the origin; this is an approximate
        // metres-per-degree of longitude scaled by latitude.
        val kx = cos(Math.toRadians(p.lat)) * 111320.0
        fun mx(x: Pt) = (x.lng - p.lng) * kx
        fun my(x: Pt) = (x.lat - p.lat) * 110540.0
        var best = fromIdx; var bestD = Double.MAX_VALUE; var bestAlong = 0.0
        // Searching from five points back lets a fix that slipped slightly behind fromIdx still
        // match; the search always runs to the route end.
        val lo = (fromIdx - 5).coerceAtLeast(0)
        for (i in lo until r.points.size - 1) {
            val a = r.points[i]; val b = r.points[i + 1]
            val ax = mx(a); val ay = my(a); val bx = mx(b); val by = my(b)
            val dx = bx - ax; val dy = by - ay
            val len2 = dx * dx + dy * dy
            // Parameter of the origin's perpendicular foot on the segment, clamped so the nearest
            // point stays within the segment.
            val t = if (len2 == 0.0) 0.0 else (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
            val apx = ax + dx * t; val apy = ay + dy * t
            val d = sqrt(apx * apx + apy * apy)
            // Strict less-than keeps the earlier segment on ties.
            if (d < bestD) { bestD = d; best = i; bestAlong = r.cum[i] + t * sqrt(len2) }
        }
        // With fewer than two points the loop never runs, giving (0.0, Double.MAX_VALUE, fromIdx).
        return Triple(bestAlong, bestD, best)
    }
}

/** Masofa matni: 850 m, 1,2 km. */
fun km(m: Double): String =
    if (m < 1000) "${m.roundToInt()} m" else String.format(Locale.US, "%.1f km", m / 1000).replace('.', ',')

/** Taxminiy yo'l vaqti (daqiqa, kamida 1): shaharda ~450 m/daq. */
fun homeSheetMins(me: State<Pt?>, at: Pt): String =
    me.value?.let { "${(Geo.dist(it, at) / 450.0).toInt().coerceAtLeast(1)} daq" } ?: ""
