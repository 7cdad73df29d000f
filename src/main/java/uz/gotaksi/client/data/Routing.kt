/*
 * Fetches driving routes from the public OSRM server and keeps up to 30 of them in an
 * insertion-ordered map used as an LRU cache. A mutex guards that map, and the last flow publishes
 * each result returned. A call builds a key, checks the cache, then downloads the route, picks the
 * shortest alternative, decodes its polyline, stores it and evicts the oldest entries.
 */
package uz.gotaksi.client.data

import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import uz.gotaksi.client.fixed

/** Bepul OSRM marshrut olish (driving profili). Alternativ marshrutlardan eng qisqa
 *  masofali tanlanadi. */
object Routing {
    /**
     * minutes pads the OSRM time by 1.25 and rounds, e.g. 480 s gives 10 min; 10 s gives 0, raised
     * to 1.
     */
    data class Route(val points: List<LatLng>, val meters: Double, val seconds: Double) {
        val km: Double get() = meters / 1000.0
        /** OSRM vaqti 1.25× zaxira bilan, kamida 1 minut. */
        val minutes: Int get() = (seconds * 1.25 / 60.0).roundToInt().coerceAtLeast(1)
    }

    private const val CACHE_MAX = 30
    /** LRU kesh: kalit → marshrut. */
    private val cache = LinkedHashMap<String, Route>()
    private val lock = Mutex() // cache'ga parallel kirishni himoyalaydi

    /** So‘nggi muvaffaqiyatli marshrut (kalit, marshrut). */
    val last = MutableStateFlow<Pair<String, Route>?>(null)

    /**
     * The key uses latitude before longitude, and its order matters: key(a, b) and key(b, a) are
     * separate cache entries.
     */
    fun key(a: LatLng, b: LatLng): String =
        fixed(a.latitude, 4) + "," + fixed(a.longitude, 4) + ";" + fixed(b.latitude, 4) + "," + fixed(b.longitude, 4)

    suspend fun route(a: LatLng, b: LatLng): Route? {
        val k = key(a, b)
        val cached = lock.withLock {
            // Removing and re-inserting moves the hit to the end of the map, so the first key is
            // always the least recently used.
            cache.remove(k)?.also { cache[k] = it } // LRU re-insert
        }
        if (cached != null) {
            last.value = k to cached
            return cached
        }
        // OSRM takes longitude before latitude, the reverse of the cache key.
        val url = (System.getProperty("gotaksi.osrm.url") ?: "https://router.project-osrm.org") + "/route/v1/driving/" +
            fixed(a.longitude, 6) + "," + fixed(a.latitude, 6) + ";" +
            fixed(b.longitude, 6) + "," + fixed(b.latitude, 6) +
            "?overview=full&geometries=polyline&alternatives=3"
        val body = httpGet(url, "GoTaksi/1.0 (Uychi taxi)", 8_000) ?: return null
        // Malformed JSON or a missing field makes getOrNull yield null. A non-"Ok" code returns
        // null straight from route, because runCatching is inline.
        val r = runCatching {
            val obj = Json.parseToJsonElement(body).jsonObject
            if (obj["code"]?.jsonPrimitive?.content != "Ok") return null
            // eng qisqa masofali marshrut
            val r0 = obj["routes"]!!.jsonArray.map { it.jsonObject }
                .minByOrNull { it["distance"]!!.jsonPrimitive.double }!!
            Route(
                points = decode(r0["geometry"]!!.jsonPrimitive.content),
                meters = r0["distance"]!!.jsonPrimitive.double,
                seconds = r0["duration"]!!.jsonPrimitive.double
            )
        }.getOrNull() ?: return null
        lock.withLock {
            cache[k] = r
            // Drops the oldest keys until at most CACHE_MAX remain.
            while (cache.size > CACHE_MAX) cache.remove(cache.keys.first())
        }
        last.value = k to r
        return r
    }

    /** Google encoded polyline → nuqtalar (1e-5) */
    private fun decode(s: String): List<LatLng> {
        val out = ArrayList<LatLng>()
        var i = 0; var lat = 0; var lng = 0
        while (i < s.length) {
            var shift = 0; var res = 0; var b: Int
            // Each value is read in 5-bit chunks offset by 63, and 0x20 marks that another chunk
            // follows. An odd result is negative, e.g. 3 gives -2 and 4 gives 2.
            do { b = s[i++].code - 63; res = res or ((b and 0x1f) shl shift); shift += 5 } while (b >= 0x20)
            lat += if ((res and 1) != 0) (res shr 1).inv() else res shr 1
            shift = 0; res = 0
            do { b = s[i++].code - 63; res = res or ((b and 0x1f) shl shift); shift += 5 } while (b >= 0x20)
            lng += if ((res and 1) != 0) (res shr 1).inv() else res shr 1
            // lat and lng are running sums of deltas, scaled by 1e-5.
            out += LatLng(lat / 1e5, lng / 1e5)
        }
        return out
    }
}
