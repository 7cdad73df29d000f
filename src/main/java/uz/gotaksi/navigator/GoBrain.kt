/*
 * Turns what the assistant heard into places to go: the text is normalized, filler words are
 * dropped, and the rest is matched against the places the device knows (recents, POIs) before the
 * search service is asked.
 */
package uz.gotaksi.navigator

import android.content.Context
import java.text.Normalizer

object GoBrain {
    /** A place the assistant may go to; exact is false for a search guess that needs a "ha". */
    data class Target(val name: String, val at: Pt, val exact: Boolean = true)

    /** Lower case, no accents or apostrophes, sh/ch as s/c, words split by single spaces. */
    fun norm(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}|['`ʻʼ‘’]"), "")
            .replace("sh", "s").replace("ch", "c")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    private val FILLER = setOf("ga", "ka", "qa", "bor", "boris", "boramiz", "olib", "yol",
        "yolni", "korsat", "qani", "eng", "yaqin", "yaqindagi", "menga", "iltimos", "kerak")
    private val YES = setOf("ha", "xa", "albatta", "mayli", "boramiz", "bor", "ok")
    private val NO = setOf("yoq", "bekor", "kerakmas", "stop", "toxta", "yopis")
    private val ORDER = listOf("birinci", "ikkinci", "ucinci", "tortinci", "besinci")

    fun words(text: String) = norm(text).split(' ').filter { it.isNotBlank() && it !in FILLER }
    fun isYes(n: String) = n.split(' ').any { it in YES }
    fun isNo(n: String) = n.split(' ').any { it in NO } || n.contains("kerak emas")

    // Two words match when one is the other's start, or they share 4 letters (case endings differ).
    private fun same(a: String, b: String) =
        (a.length >= 3 && b.startsWith(a)) || (b.length >= 3 && a.startsWith(b)) ||
            a.zip(b).takeWhile { it.first == it.second }.size >= 4

    /** Places whose name holds every word said. */
    fun match(text: String, places: List<Target>): List<Target> {
        val w = words(text).ifEmpty { return emptyList() }
        return places.filter { p -> norm(p.name).split(' ').let { n -> w.all { q -> n.any { same(q, it) } } } }
    }

    /** The option named by its order ("ikkinchisi", "2") or by its name. */
    fun pick(n: String, options: List<Target>): Target? {
        val i = n.split(' ').firstNotNullOfOrNull { t ->
            t.toIntOrNull()?.minus(1) ?: ORDER.indexOfFirst { t.startsWith(it) }.takeIf { it >= 0 }
        }
        return i?.let { options.getOrNull(it) } ?: match(n, options).singleOrNull()
    }

    /** Known places first (nearest first); the search service only when none fits. */
    suspend fun targets(ctx: Context, text: String, near: Pt?): List<Target> {
        val known = (NavPlaces.recent(ctx) + NavPlaces.frequent(ctx)).map { Target(it.name, it.at) } +
            PoiData.list.map { Target(it.name, it.at) }
        val found = match(text, known).distinctBy { norm(it.name) }
        if (found.isNotEmpty()) return near?.let { p -> found.sortedBy { Geo.dist(p, it.at) } } ?: found
        val q = words(text).joinToString(" ").ifBlank { return emptyList() }
        return NavRouting.search(q, near).map { Target(it.first, it.second, exact = false) }
    }
}
