/*
 * Stand-in for a Nominatim server's search (GET /search?q=...&limit=&viewbox=) and reverse
 * (GET /reverse?lat=&lon=) services, format jsonv2 with address details, over StreetMap's streets
 * and places: search matches every word of the query in a name, name-start matches first, then
 * the nearest to the viewbox centre; reverse gives the nearest place, street and neighbourhood.
 */
package uz.gotaksi.stubs

import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal object Nominatim {
    fun search(path: String, query: Map<String, String>): String {
        val q = norm(query["q"].orEmpty())
        val box = query["viewbox"]?.split(',')?.mapNotNull(String::toDoubleOrNull)?.takeIf { it.size == 4 }
        val centre = box?.let { Point((it[1] + it[3]) / 2, (it[0] + it[2]) / 2) }
        val streets = StreetMap.edges.groupBy { it.street.name }.map { (name, ways) ->
            // A street is found at its node nearest to the middle of all its nodes.
            val middle = Point(ways.map { it.from.at.lat }.average(), ways.map { it.from.at.lng }.average())
            Place("highway", "residential", name, ways.map { it.from.at }.minBy { it.metersTo(middle) })
        }
        val words = q.split(' ').filter { it.isNotEmpty() }
        val found = (StreetMap.places + streets)
            .filter { p -> words.isNotEmpty() && words.all { it in norm(p.name) } }
            .sortedWith(compareBy({ !norm(it.name).startsWith(q) }, { centre?.let(it.at::metersTo) ?: 0.0 }))
            .take(query["limit"]?.toIntOrNull() ?: 10)
        return buildJsonArray {
            found.forEachIndexed { i, p ->
                add(answer(p.at, p.name).let { JsonObject(it + buildJsonObject { put("place_id", i + 1); put("category", p.key); put("type", p.value) }) })
            }
        }.toString()
    }

    fun reverse(path: String, query: Map<String, String>): String =
        answer(Point(query["lat"]!!.toDouble(), query["lon"]!!.toDouble()), null).toString()

    private fun answer(p: Point, name: String?): JsonObject {
        val address = StreetMap.address(p)
        return buildJsonObject {
            put("lat", String.format(Locale.US, "%.7f", p.lat))
            put("lon", String.format(Locale.US, "%.7f", p.lng))
            name?.let { put("name", it) }
            put("display_name", (listOfNotNull(name) + address.filterKeys { it != "country_code" }.values).distinct().joinToString(", "))
            putJsonObject("address") { address.forEach { (k, v) -> put(k, v) } }
        }
    }

    /** Lowercase, no apostrophes, single spaces: "Bog'bon" and "bogʻbon" both read "bogbon". */
    private fun norm(s: String) = s.lowercase().replace(Regex("['’‘ʻʼ`]"), "").replace(Regex("\\s+"), " ").trim()
}
