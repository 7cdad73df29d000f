/*
 * Stands in for the navigator's road/house tile server (NavTiles: GET /nav/t/r_<lat>_<lng>.txt and
 * h_<lat>_<lng>.txt for 0.25° cells): cuts the lines of the app's own roads.txt / houses.txt whose
 * first point lies in the asked cell; a cell with none is a 404, as NavTiles expects.
 */
package uz.gotaksi.stubs

import java.io.File
import kotlin.math.floor

object NavTileData {
    private val NAME = Regex("([rh])_(-?\\d+)_(-?\\d+)\\.txt")

    fun tile(path: String, query: Map<String, String>): String? {
        val (kind, latI, lngI) = NAME.find(path.substringAfterLast('/'))?.destructured ?: return null
        val lines = File("src/main/assets/" + if (kind == "r") "roads.txt" else "houses.txt").readLines().filter { line ->
            val f = line.trim().split(' ')
            // Road lines start with a tag and four fields before the points; house lines with the first point.
            val at = if (kind == "h") 0 else if (f[0] == "W") 5 else 1
            val lat = f.getOrNull(at)?.toIntOrNull() ?: return@filter false
            val lng = f.getOrNull(at + 1)?.toIntOrNull() ?: return@filter false
            floor(lat / 1e5 / 0.25).toInt() == latI.toInt() && floor(lng / 1e5 / 0.25).toInt() == lngI.toInt()
        }
        return if (lines.isEmpty()) null else lines.joinToString("\n", postfix = "\n")
    }
}
