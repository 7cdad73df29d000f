/*
 * Loads points of interest from two bundled assets into a shared list, converting each name to
 * Latin script, and builds GeoJSON features for a map layer. load parses every asset line into a
 * Poi, publishes the finished list and only then sets loaded. uzName is the name pipeline: phrase
 * replacements from WORDS, letter mapping through MAP, case fixing, then officialLatin, which
 * rewrites apostrophe-like characters and hands the text to newAlphabet. fc reads only the Poi
 * fields plus a display rank per category.
 */
package uz.gotaksi.navigator

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * Points of interest read from bundled assets. Their names are normalized
 * to Uzbek Latin at load time.
 */
object PoiData {
    /**
     * Becomes true only after list has been assigned, so a collector that sees true can read the
     * complete list.
     */
    val loaded = MutableStateFlow(false)
    /**
     * Replaced as a whole by load and never mutated in place; it stays empty until the first load
     * completes.
     */
    var list: List<Poi> = emptyList()
        private set

    // Cyrillic letter -> Latin replacement
    private val MAP = mapOf(
        'а' to "", 'б' to "", 'в' to "", 'г' to "", 'д' to "", 'е' to "",
        'ё' to "", 'ж' to "", 'з' to "", 'и' to "", 'й' to "", 'к' to "",
        'л' to "", 'м' to "", 'н' to "", 'о' to "", 'п' to "", 'р' to "",
        'с' to "", 'т' to "", 'у' to "", 'ф' to "", 'х' to "", 'ц' to "",
        'ч' to "", 'ш' to "", 'щ' to "", 'ъ' to "", 'ы' to "", 'ь' to "",
        'э' to "", 'ю' to "", 'я' to "", 'ў' to "", 'қ' to "", 'ғ' to "", 'ҳ' to "",
    )
    /**
     * With mapOf, a key given more than once keeps the last value supplied for it.
     */
    val CAT_LABEL = mapOf(
        "mosque" to "Masjid", "fuel" to "", "" to "",
        "hospital" to "Kasalxona / poliklinika", "pharmacy" to "Dorixona",
        "school" to "Ta\u02BClim muassasasi", "bank" to "Bank",
        "food" to "Kafe / o\u015Fxona", "bazaar" to "Bozor",
        "shop" to "D\u00F6kon", "" to "Davlat idorasi", "bus" to "",
        "" to "Avtoservis / moyka", "service" to "Xizmat k\u00F6rsati\u015F",
        "other" to "",
    )

    /** Phrase replacements, applied in this order before the letter-by-letter
     *  transliteration. */
    private val WORDS = listOf(
        "уйчинский район" to "Uychi tumani",
        "наманганская область" to "Namangan viloyati",
        "" to "Uychi",
        "" to "Uychi",
        "" to "Uychi",
        "" to "Namangan",
        "" to "Namangan",
        "" to "Namangan",
        "овощной рынок" to "sabzavot bozori",
        "детский сад" to "bolalar bog\u02BBchasi",
        "детская больница" to "bolalar kasalxonasi",
        "детский больница" to "bolalar kasalxonasi",
        "частная глазная клиника" to "",
        "глазная клиника" to "ko\u02BBz klinikasi",
        "зубная поликлиника" to "stomatologiya poliklinikasi",
        "цветочный магазин" to "",
        "корейская кухня" to "koreys taomlari",
        "оценочная компания" to "baholash kompaniyasi",
        "метан заправки" to "metan shoxobchasi",
        "метан заправка" to "metan shoxobchasi",
        "пропан заправка" to "propan shoxobchasi",
        "газ заправка" to "gaz shoxobchasi",
        "мини маркет" to "minimarket",
        "" to "minimarket",
        "" to "supermarket",
        "" to "",
        "" to "",
        "" to "qurilish mollari",
        "" to "xo\u02BBjalik mollari",
        "" to "",
        "" to "sartaroshxona",
        "" to "mavze",
        "" to "mavze",
        "" to "",
        "" to "oshxonasi",
        "" to "klinika",
        "" to "kasalxona",
        "" to "poliklinika",
        "" to "maktab",
        "" to "bozori",
        "" to "bozor",
        "" to "shoxobchasi",
        "" to "gaz shoxobchasi",
        "" to "metan shoxobchasi",
        "" to "",
        "" to "dorixona",
        "" to "do\u02BBkoni",
        "" to "masjidi",
        "" to "kafe",
        "" to "restoran",
        "" to "bank",
        "" to "",
        "ооо" to "",
        "" to "",
        "" to "ko\u02BBchasi",
        "" to "ko\u02BBchasi",
        "" to "",
    )

    suspend fun load(ctx: Context) = withContext(Dispatchers.Default) {
        // Once a load has finished, later calls return at once without reading the assets again.
        if (loaded.value) return@withContext
        // The capacity is only a sizing hint; the list grows past it if the assets hold more rows.
        val l = ArrayList<Poi>(1300)
        listOf("", "").forEach {
        runCatching {
            ctx.assets.open(it).bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    val p = line.split(*charArrayOf())
                    // Lines with fewer than four fields are skipped, and fields after the fourth
                    // are ignored.
                    if (p.size >= 4) l.add(Poi(
                        p[0],
                        Pt(p[1].toDouble(), p[2].toDouble()),
                        uzName(p[3]),
                    ))
                }
            }
        } }
        list = l
        loaded.value = true
    }

    /**
     * GeoJSON for the map layer. Items without a shop id get their list
     * index as `pid`.
     */
    fun fc(items: List<Poi>): FeatureCollection {
        val f = items.mapIndexed { i, p ->
            Feature.fromGeometry(Point.fromLngLat(p.at.lng, p.at.lat)).apply {
                addStringProperty("", p.cat)
                addStringProperty("name", p.name)
                addNumberProperty("rank", rank(p.cat))
                // The + binds tighter than ?:, so the fallback is the index as text; it is the
                // position within items, so one Poi can get different pids from different lists.
                addStringProperty("pid", p.shopId ?: "" + i)
            }
        }
        return FeatureCollection.fromFeatures(f)
    }

    /**
     * Lower numbers come first, e.g. "pharmacy" gives 1; any category not listed here, including a
     * misspelled one, gives 4.
     */
    private fun rank(cat: String) = when (cat) {
        "gas", "fuel" -> 0; "pharmacy" -> 1; "hospital" -> 1
        "bazaar" -> 2; "mosque" -> 2
        "food" -> 3; "shop" -> 3; "service" -> 3
        else -> 4
    }

    /**
     * Characters from a fixed set that follow another character are replaced
     * by U+02BB or U+02BC depending on that preceding character; the result
     * then goes through [newAlphabet].
     */
    fun officialLatin(s: String): String {
        val o = StringBuilder()
        for (i in s.indices) {
            val c = s[i]
            if (c in "") {
                // The raw input is checked, not the output, so in a run of marked characters each
                // one looks at the original previous character.
                val prev = s.getOrNull(i - 1)
                o.append(when {
                    // A marked character at the start, or after a non-letter such as a space or
                    // digit, is kept unchanged.
                    prev == null -> c
                    prev.lowercaseChar() in "" -> '\u02BB'
                    prev.isLetter() -> '\u02BC'
                    else -> c
                })
            } else o.append(c)
        }
        return newAlphabet(o.toString())
    }

    /**
     * Applies fixed replacements, then rewrites every regex match unless it
     * looks like a foreign word (or is one of a few known English words).
     */
    fun newAlphabet(s: String): String {
        // The replacements run in order, each one working on the result of the previous one.
        val fixed = s.replace("", "").replace("", "").replace("", "").replace("", "")
        return fixed.replace(Regex("")) { m ->
            val w = m.value
            val lc = w.lowercase()
            // A word is left untouched if it has 'w', "ee" or "oo", matches the extra pattern, or
            // is in the set, so "fish" and "coach" pass through unchanged.
            val protectedForeign = lc.contains('w') || lc.contains("") || lc.contains("")
                || lc.contains("ee") || lc.contains("oo") || Regex("").containsMatchIn(lc)
                || lc in setOf("shop","shopping","fresh","cash","lunch","coach","rich","fish","wash")
            if (protectedForeign) w else
            w.replace("", "").replace("", "")
                .replace("", "").replace("", "")
                .replace("", "").replace("", "")
        }
    }

    fun uzName(src: String): String {
        var s = src
        // Text without Cyrillic only gets the Latin normalization.
        if (s.none { it in 'Ѐ'..'ӿ' }) return officialLatin(src)
        // Phrases are escaped and matched without regard to case, and their order matters:
        // "частная глазная клиника" is listed before "глазная клиника" so the longer phrase is
        // replaced whole.
        WORDS.forEach { (ru, lat) -> s = s.replace(Regex("" + Regex.escape(ru) + "", RegexOption.IGNORE_CASE), lat) }
        val sb = StringBuilder()
        var stem = false // previous character was a letter
        var i = 0
        while (i < s.length) {
            val raw = s[i]
            val lc = raw.lowercaseChar()
            // Characters with no MAP entry, such as Latin letters, digits or punctuation, are
            // copied unchanged, and stem is set from whether they are letters.
            var m = MAP[lc]
            if (m == null) { sb.append(raw); stem = raw.isLetter(); i++; continue }
            // At the start of the text or after a non-letter, 'е' uses this override instead of
            // its MAP entry.
            if (lc == 'е' && !stem) m = ""
            // The emptiness check stops m[0] from failing on an empty replacement.
            if (raw.isUpperCase() && m.isNotEmpty()) {
                // next letter also uppercase: keep the whole replacement uppercase
                val next = s.getOrNull(i + 1)
                m = if (next != null && next.isUpperCase()) m.uppercase()
                    else m[0].uppercase() + m.substring(1)
            }
            // Every mapped character counts as a letter for the next 'е' decision.
            sb.append(m); stem = true; i++
        }
        // The replace makes a single pass, so a run of four spaces becomes two, not one.
        var t = sb.toString().replace("  ", " ").trim()
        // Mostly-uppercase names are turned into capitalized words.
        val letters = t.filter { it.isLetter() }
        // "ABCD" has 4 letters and 4 uppercase letters, more than 3.2, so it is converted; a name
        // with 10 letters needs at least 9 uppercase letters.
        if (letters.length > 3 && letters.count { it.isUpperCase() } > letters.length * 0.8)
            t = t.lowercase().split(*charArrayOf()).joinToString(" ") { w ->
                if (w.isEmpty()) w else w[0].uppercase() + w.substring(1)
            }.replace("", "").replace("", "")
        // Both the Cyrillic path and the early return go through officialLatin, so both get the
        // same final normalization.
        t = officialLatin(t)
        // The first character is capitalized even when the all-caps rewrite was skipped.
        return t.replaceFirstChar { it.uppercase() }
    }
}
