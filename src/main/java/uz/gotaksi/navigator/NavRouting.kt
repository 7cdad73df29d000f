package uz.gotaksi.navigator

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bepul marshrutlash + manzil qidiruvi.
 *  - OSRM demo serveri
 *  - Nominatim (OpenStreetMap) geokodlash
 */
object NavRouting {

    /**
     * Returns the direct OSRM route unless a shortest path over the local road graph shows that it
     * is noticeably longer. In that case it asks OSRM again through waypoints taken from that
     * path. The result is null only when every OSRM request that was tried has failed.
     */
    suspend fun route(from: Pt, to: Pt, bearing: Float? = null): NavRoute? =
        withContext(Dispatchers.IO) {
            // The direct request is always made first. If the local graph throws or yields no
            // path, this result is returned unchanged, even when it is null.
            val osrm = osrm(listOf(from, to), bearing)
            val local = runCatching { RoadData.shortestPath(from, to) }.getOrNull()
                ?: return@withContext osrm

            // OSRM marshruti lokal grafdagi eng qisqa yo'l bilan taqqoslanadi:
            // 6% + 40 m dan uzun bo'lmasa, OSRM marshruti qoladi.
            val (eng, engLen) = local
            Log.d("NavRoute", "osrm=" + osrm?.meters?.toInt() + " eng_qisqa=" + engLen.toInt())
            // For example, with a local path of 2000 m the limit is 2000 × 1.06 + 40 = 2160 m. A
            // 2150 m OSRM route is kept, while a 2200 m route triggers the waypoint retry.
            if (osrm != null && osrm.meters <= engLen * 1.06 + 40.0) return@withContext osrm

            // Aks holda lokal yo'lning 25/50/75% qismidagi oraliq nuqtalar orqali
            // OSRM ga qayta so'rov beriladi (uchlaridan 120 m dan yaqin nuqtalar olinmaydi).
            val cum = DoubleArray(eng.size); for (i in 1 until eng.size) cum[i] = cum[i - 1] + Geo.dist(eng[i - 1], eng[i])
            // For each fraction, idx is the first vertex whose cumulative distance reaches that
            // share of engLen; with engLen 1000, 0.25 picks the first vertex at 250 m or beyond.
            // indexOfFirst gives -1 when no vertex qualifies, and idx > 0 rejects that case and
            // the start point.
            val mids = listOf(0.25, 0.5, 0.75).mapNotNull { f ->
                val idx = cum.indexOfFirst { it >= f * engLen }
                if (idx > 0 && cum[idx] > 120.0 && engLen - cum[idx] > 120.0) eng[idx] else null
            }.distinct()
            // With no usable waypoint there is nothing to retry, so the direct result is kept even
            // though it failed the length test.
            if (mids.isEmpty()) return@withContext osrm

            // Oraliq orqali marshrut 30 m dan ko'proq qisqa bo'lsagina tanlanadi.
            val via = osrm(listOf(from) + mids + listOf(to), bearing)
            Log.d("NavRoute", "oraliq orqali=" + via?.meters?.toInt() + " (" + mids.size + " nuqta)")
            // When the direct request failed, any successful via route wins. Otherwise the via
            // route must be more than 30 m shorter, so a 2200 m direct route is only replaced by
            // one under 2170 m.
            if (via != null && (osrm == null || via.meters < osrm.meters - 30.0)) via else osrm
        }

    /** Bitta OSRM marshrut so'rovi — nuqtalar tartibi bo'yicha (3+ nuqta = oraliq orqali yo'l). */
    private fun osrm(pts: List<Pt>, bearing: Float?): NavRoute? = runCatching {
        // OSRM takes longitude first, so each point is written as "lng,lat". Locale.US keeps the
        // decimal separator a dot.
        val coords = pts.joinToString(";") { String.format(Locale.US, "%.6f,%.6f", it.lng, it.lat) }
        // bearings=<graduslar>,<±gradus> — 1-nuqtada yo'nalishga mos keladigan
        // yo'lga yopishtiradi; qolgan nuqtalar uchun bo'sh qiymatlar ";" bilan.
        val bearings = bearing?.let { "&bearings=" + it.toInt() + ",60" + ";".repeat(pts.size - 1) } ?: ""
        // overview=full with polyline geometry returns the whole path for decode, and steps=true
        // supplies the maneuvers. With alternatives off, only routes[0] is read.
        val url = (System.getProperty("gotaksi.osrm.url") ?: "https://router.project-osrm.org") + "/route/v1/driving/" + coords +
            "?overview=full&geometries=polyline&steps=true&continue_straight=true" +
            "&alternatives=false" + bearings
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000; conn.readTimeout = 10000
        conn.setRequestProperty("User-Agent", "GoNavigator/0.11 (Uychi)")
        // Any network, HTTP or JSON error throws inside runCatching and becomes null.
        val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        // A response whose code is not "Ok", such as no route found, also becomes null instead of
        // throwing.
        if (json.optString("code") != "Ok") return@runCatching null
        val route = json.getJSONArray("routes").getJSONObject(0)
        val geom = route.getString("geometry")

        val pts = decode(geom)
        // kumulyativ geometriya uzunligi
        val cum = DoubleArray(pts.size)
        // cum[i] is the distance along the geometry from its first point to point i, and cum[0]
        // stays 0. The array is stored in NavRoute next to the points.
        for (i in 1 until pts.size) cum[i] = cum[i - 1] + Geo.dist(pts[i - 1], pts[i])

        val steps = mutableListOf<Step>()
        val legs = route.getJSONArray("legs")
        for (e in 0 until legs.length()) {
            val arr = legs.getJSONObject(e).getJSONArray("steps")
            for (i in 0 until arr.length()) {
                val st = arr.getJSONObject(i)
                val man = st.getJSONObject("maneuver")
                val t = man.optString("type")
                // depart/arrive — oraliq oyoqlar chegarasidagi yolg'on qadamlar o'tkazilmaydi
                if (t == "depart" && e > 0 || t == "arrive" && e < legs.length() - 1) continue
                val loc = man.getJSONArray("location")
                // The maneuver location is [lng, lat], so the indices are swapped to build Pt(lat,
                // lng). exit defaults to 1 when the field is absent.
                steps += Step(Pt(loc.getDouble(1), loc.getDouble(0)), t,
                    man.optString("modifier"), man.optInt("exit", 1),
                    PoiData.uzName(st.optString("name")))
            }
        }
        val r = NavRoute(pts, route.getDouble("distance"), route.getDouble("duration"), steps, cum)
        // bosqichlarni marshrutga proyeksiyalab chiqamiz
        var from = 0
        // Steps are projected in order. The index returned for each step is passed as the starting
        // index for the next one.
        for (s in steps) {
            val (along, _, idx) = Geo.project(s.at, r, from)
            s.along = along; from = idx
        }
        r
    }.getOrNull()

    /** Nominatim — manzil/joy nomidan kandidatlar [(nom, nuqta)], near atrofi afzal. */
    suspend fun search(q: String, near: Pt?): List<Pair<String, Pt>> =
        withContext(Dispatchers.IO) {
            // Any failure, including a malformed response, yields an empty list instead of an
            // exception.
            runCatching {
                // For example, near = (41.0, 71.6) gives viewbox=71.2,41.4,72.0,40.6, with west
                // and north first.
                val vb = near?.let {
                    // viewbox: x1,y1,x2,y2 — atrofi ±0.4 gradus; faqat afzallik
                    "&viewbox=" + (it.lng - 0.4) + "," + (it.lat + 0.4) + "," +
                        (it.lng + 0.4) + "," + (it.lat - 0.4)
                } ?: ""
                // The query is URL-encoded. Results are limited to eight, restricted to country
                // code uz and requested in Uzbek.
                val url = (System.getProperty("gotaksi.nominatim.url") ?: "https://nominatim.openstreetmap.org") + "/search?q=" +
                    URLEncoder.encode(q, "UTF-8") + "&format=jsonv2&addressdetails=1&limit=8" +
                    "&countrycodes=uz&accept-language=uz" + vb
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000; conn.readTimeout = 10000
                conn.setRequestProperty("User-Agent", "GoNavigator/0.1 (Uychi)")
                val arr = JSONArray(conn.inputStream.bufferedReader().use { it.readText() })
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    PoiData.uzName(o.optString("display_name").split(",").take(3).joinToString(",").trim()) to
                        Pt(o.getString("lat").toDouble(), o.getString("lon").toDouble())
                }
            }.getOrElse { emptyList() }
        }

    /** Nominatim — nuqta → manzil nomi (qisqa). */
    suspend fun reverse(p: Pt): String = withContext(Dispatchers.IO) {
        // A failed request or a blank name falls back to the raw coordinates with five decimals,
        // such as "41.00000, 71.60000".
        runCatching {
            val url = (System.getProperty("gotaksi.nominatim.url") ?: "https://nominatim.openstreetmap.org") + "/reverse?lat=" + p.lat +
                "&lon=" + p.lng + "&format=jsonv2&zoom=18&accept-language=uz"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000; conn.readTimeout = 10000
            conn.setRequestProperty("User-Agent", "GoNavigator/0.1 (Uychi)")
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            PoiData.uzName(json.optString("display_name").split(",").take(2).joinToString(",").trim())
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: String.format(Locale.US, "%.5f, %.5f", p.lat, p.lng)
    }

    /** Google polyline dekoderi (precision 1e5). */
    private fun decode(s: String): List<Pt> {
        val out = mutableListOf<Pt>()
        var i = 0; var lat = 0; var lng = 0
        while (i < s.length) {
            var b: Int; var shift = 0; var res = 0
            // Each character minus 63 gives five data bits plus a continuation flag (32). Chunks
            // are packed low bits first until one is below 32.
            do { b = s[i++].code - 63; res = res or ((b and 31) shl shift); shift += 5 } while (b >= 32)
            // The lowest bit marks a negative value, which is restored by shifting right and
            // inverting. The result is a delta added to the running lat.
            lat += if (res and 1 != 0) (res shr 1).inv() else (res shr 1)
            shift = 0; res = 0
            do { b = s[i++].code - 63; res = res or ((b and 31) shl shift); shift += 5 } while (b >= 32)
            lng += if (res and 1 != 0) (res shr 1).inv() else (res shr 1)
            // Coordinates are kept as integers scaled by 1e5, so dividing by 1e5 restores degrees
            // without accumulating rounding error.
            out += Pt(lat / 1e5, lng / 1e5)
        }
        return out
    }
}
