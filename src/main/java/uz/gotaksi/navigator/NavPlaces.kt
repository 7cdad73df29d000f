/*
 * Stores two lists of places in the go_nav shared preferences as JSON arrays of name, lat, lng and
 * n. Recent destinations are kept newest first, at most 10. Visited places carry a visit count, at
 * most 20. recordVisit raises a place's count, moves it to the front and also adds it to the
 * recent list.
 */
package uz.gotaksi.navigator

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Qurilmada saqlanadigan joylar (prefs go_nav): so'nggi manzillar (yangisi oldinda) va
 * borilgan joylar soni. [recent] — tezkor chiplar, [frequent] — bosh oynadagi kartochkalar.
 */
object NavPlaces {
    data class Place(val name: String, val at: Pt)

    private const val PREF = "go_nav"
    private const val RECENT = "recent"
    private const val VISITS = "visits"
    private const val MAX = 10

    /**
     * Any parse failure gives an empty list, and a missing n counts as 1.
     */
    private fun read(ctx: Context, key: String): List<Pair<Place, Int>> = runCatching {
        val a = JSONArray(ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(key, "[]"))
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Place(o.getString("name"), Pt(o.getDouble("lat"), o.getDouble("lng"))) to o.optInt("n", 1)
        }
    }.getOrDefault(emptyList())

    private fun write(ctx: Context, key: String, items: List<Pair<Place, Int>>) {
        val a = JSONArray()
        items.forEach { (p, n) -> a.put(JSONObject().put("name", p.name).put("lat", p.at.lat).put("lng", p.at.lng).put("n", n)) }
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(key, a.toString()).apply()
    }

    /** Bir joy: nomi bir xil yoki 50 m ichida. */
    private fun same(a: Place, b: Place) = a.name == b.name || Geo.dist(a.at, b.at) < 50

    fun recent(ctx: Context): List<Place> = read(ctx, RECENT).map { it.first }

    /** Eng ko'p borilgan joylar. */
    fun frequent(ctx: Context): List<Place> = read(ctx, VISITS).sortedByDescending { it.second }.map { it.first }

    fun addRecent(ctx: Context, p: Place) {
        // The new place goes first, and any entry with the same name or within 50 m is dropped, so
        // adding a place again moves it to the front.
        write(ctx, RECENT, (listOf(p to 1) + read(ctx, RECENT).filterNot { same(it.first, p) }).take(MAX))
    }

    fun recordVisit(ctx: Context, name: String, at: Pt) {
        val p = Place(name, at)
        val old = read(ctx, VISITS)
        // Example: a matched count of 3 is stored as 4; the matched entry is replaced by the new
        // name and position.
        val n = old.firstOrNull { same(it.first, p) }?.second ?: 0
        write(ctx, VISITS, (listOf(p to n + 1) + old.filterNot { same(it.first, p) }).take(MAX * 2))
        addRecent(ctx, p)
    }
}
