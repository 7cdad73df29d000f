/*
 * Turns coordinates into a readable address and text queries into places, always returning
 * Latin-script text. reverse tries the platform geocoder, then an OpenStreetMap Nominatim request,
 * then the platform result without a street, and finally raw coordinates. search and reverse share
 * label, so both produce the same "street, house, area" shape. streetName rewrites Russian street
 * prefixes, and toLatin transliterates each Cyrillic letter through the CYR table. Every platform
 * or network failure is caught and becomes null or an empty list.
 */
package uz.gotaksi.client.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import uz.gotaksi.client.fixed

/**
 * Reverse-geocode + joy qidiruvi; natijalar lotin yozuvida qaytariladi.
 *
 * Avval platforma geokoderi ishlatiladi, ko'cha topilmasa Nominatim'ga murojaat
 * qilinadi. Kirilcha matn `toLatin` orqali harfma-harf lotinga o'tkaziladi.
 */
object Geo {

    /**
     * Any exception from the platform becomes null, so callers treat an error the same as having
     * no location fix.
     */
    suspend fun currentLocation(): Pair<Double, Double>? = try { platformCurrentLocation() } catch (_: Throwable) { null }

    suspend fun lastLocation(): Pair<Double, Double>? = try { platformLastLocation() } catch (_: Throwable) { null }

    suspend fun reverse(lat: Double, lng: Double): String {
        val parts = try { platformReverse(lat, lng) } catch (_: Throwable) { null }
        // The platform result is returned at once only when it has a street name; an address with
        // only an area waits behind the OSM lookup.
        val pretty = parts?.takeIf { !it.thoroughfare.isNullOrBlank() }?.let(::label)
        if (pretty != null) return pretty
        osmReverse(lat, lng)?.let { return it }
        // The platform parts are used here even without a street, because label can still fall
        // back to the area or the address line.
        parts?.let { return label(it) }
        // This is the last resort, e.g. 41.311081, 69.240562 with five decimals each.
        return "${fixed(lat, 5)}, ${fixed(lng, 5)}"
    }

    /**
     * Any failure (no response, bad JSON, an address field that is not a primitive) ends in null,
     * so reverse moves on to its next fallback.
     */
    private suspend fun osmReverse(lat: Double, lng: Double): String? = try {
        val url = (System.getProperty("gotaksi.nominatim.url") ?: "https://nominatim.openstreetmap.org") + "/reverse?format=jsonv2&zoom=18&addressdetails=1" +
            "&accept-language=uz&lat=${fixed(lat, 6)}&lon=${fixed(lng, 6)}"
        val text = httpGet(url, "TaxiClient/1.0 (Example taxi)", 6000)
        val json = text?.let { Json.parseToJsonElement(it).jsonObject }
        val address = json?.get("address")?.jsonObject
        val street = address?.firstNonBlank("road", "pedestrian", "footway")?.let { streetName(it) }
        val house = address?.firstNonBlank("house_number")
        val line = listOfNotNull(street, house).joinToString(", ")
        val area = address?.firstNonBlank("neighbourhood", "quarter", "suburb", "hamlet", "village", "town", "city")
        val poi = address?.firstNonBlank("amenity", "shop", "building", "tourism")
        // The order is point of interest, then "street, house", then area; distinct drops exact
        // repeats, such as a POI equal to the area, and an empty join gives null.
        listOfNotNull(poi, line.takeIf { it.isNotBlank() }, area)
            .distinct()
            .joinToString(", ")
            .takeIf { it.isNotBlank() }
            ?.let { toLatin(it) }
    } catch (_: Throwable) {
        null
    }

    /**
     * Returns the value of the first listed key whose string is non-blank, so earlier keys win.
     */
    private fun JsonObject.firstNonBlank(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> this[key]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() } }

    suspend fun search(query: String): List<Place> {
        if (query.isBlank()) return emptyList()
        return try {
            // distinctBy keeps the first of several results whose labels came out identical.
            platformSearch(query, STABLE_SW_LAT, STABLE_SW_LNG, STABLE_NE_LAT, STABLE_NE_LNG)
                .map { (parts, c) -> Place(label(parts), c.latitude, c.longitude) }
                .distinctBy { it.address }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Yagona yorliq formati (reverse ham, qidiruv ham): "ko'cha, uy, mahalla/shahar".
     * Ko'cha bo'sh bo'lsa — mahalla yoki shahar (viloyat/tuman bo'lmasa), so'ng
     * manzil qatori. Joy hech bo'lmasa — "Belgilangan nuqta".
     */
    private fun label(a: AddressParts): String {
        // For example, "улица Навои" with house "12" gives "Навои ko'chasi, 12".
        val line = listOfNotNull(
            a.thoroughfare?.let { streetName(it) },
            a.subThoroughfare,
        ).joinToString(", ")
        // The sub-locality wins over the locality.
        val where = a.subLocality ?: a.locality
        val raw = when {
            line.isNotBlank() && where != null -> "$line, $where"
            line.isNotBlank() -> line
            where != null && !isRegion(where) -> where
            else -> a.line?.substringBefore(", O\u02bbzbekiston")?.substringBefore(", Узбекистан")
                ?.let { l -> if (isRegion(l)) null else l } ?: "Belgilangan nuqta"
        }
        // Boshidagi Plus Code (OLC) olib tashlanadi.
        val cleaned = raw.replace(Regex("^[2-9CFGHJMPQRVWX]{4,8}\\+[2-9CFGHJMPQRVWX]{2,3}[ ,]*"), "")
        // If stripping the code leaves nothing, the unstripped text is kept.
        return toLatin(cleaned.ifBlank { raw })
    }

    /** Viloyat/tuman qatorini ko'cha deb olmaslik.
     *  So'zlar ikki yozuvda (lotin/kirill) keladi → ikkalasi qoplanadi. */
    private fun isRegion(s: String): Boolean =
        Regex("(?i)oblast|область|viloyat|вилоят|район|rayon|tumani|тумани").containsMatchIn(s)

    /**
     * "улица X" / "ул. X" / "ulitsa X" ni "X ko'chasi" ga aylantiradi.
     */
    private fun streetName(s: String): String {
        val stripped = s.replace(
            Regex("(?i)(^|\\s)(улица|ulitsa|ул\\.)(\\s|$)"),
            " ",
        ).trim()
        // The input is returned unchanged when no prefix matched or the name was nothing but the
        // prefix.
        return if (stripped != s.trim() && stripped.isNotBlank()) "$stripped ko'chasi" else s
    }

    // MARK: - Transliteratsiya (kiril → lotin)

    /** Kirill harfi → lotin yozuvi. */
    private val CYR: Map<Char, String> = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'ғ' to "g'", 'д' to "d",
        'е' to "e", 'ё' to "yo", 'ж' to "j", 'з' to "z", 'и' to "i", 'й' to "y",
        'к' to "k", 'қ' to "q", 'л' to "l", 'м' to "m", 'н' to "n", 'о' to "o",
        'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u", 'ў' to "o'",
        'ф' to "f", 'х' to "x", 'ҳ' to "h", 'ц' to "s", 'ч' to "ch", 'ш' to "sh",
        'щ' to "sh", 'ъ' to "'", 'ь' to "", 'ы' to "i", 'э' to "e", 'ю' to "yu",
        'я' to "ya",
    )

    /**
     * Kirillcha harfni lotinga almashtiradi; so'z boshidagi "е" → "ye"
     * ("елдош" → "yeldosh"). Mapda bo'lmagan belgilar o'zgarmaydi.
     */
    fun toLatin(s: String): String {
        val out = StringBuilder()
        s.forEachIndexed { i, ch ->
            val low = ch.lowercaseChar()
            // A letter counts as word-initial after any non-letter, so in "Ташкент-Ер" the "Е"
            // after the hyphen becomes "Ye".
            val atWordStart = i == 0 || !s[i - 1].isLetter()
            val map = if (low == 'е' && atWordStart) "ye" else CYR[low]
            if (map == null) {
                out.append(ch) // kirill emas — o'zgartirmasdan
            } else if (ch.isUpperCase() && map.isNotEmpty()) {
                out.append(map[0].uppercaseChar()).append(map.substring(1))
            } else {
                out.append(map)
            }
        }
        // ʻ (U+02BB) oddiy apostrofga almashtiriladi.
        return out.toString().replace("\u02bb", "'")
    }

    /**
     * These four bounds are passed straight to platformSearch to limit where results are sought.
     */
    private const val STABLE_SW_LAT = 37.1; private const val STABLE_SW_LNG = 55.9
    private const val STABLE_NE_LAT = 45.6; private const val STABLE_NE_LNG = 73.2
}
