/*
 * Stands in for the navigator's road/house tile server (NavTiles: GET /nav/t/r_<lat>_<lng>.txt and
 * h_<lat>_<lng>.txt for 0.25° cells): a house tile is the lines of the app's own houses.txt whose
 * first point lies in the asked cell; a cell with none, and every road tile, is a 404, as NavTiles
 * expects.
 */
package uz.gotaksi.stubs

import java.io.File
import kotlin.math.floor

object NavTileData {
    private val NAME = Regex("h_(-?\\d+)_(-?\\d+)\\.txt")

    fun tile(path: String, query: Map<String, String>): String? {
        val (latI, lngI) = NAME.matchEntire(path.substringAfterLast('/'))?.destructured ?: return null
        val lines = File("src/main/assets/houses.txt").readLines().filter { line ->
            val f = line.trim().split(' ')
            val lat = f.getOrNull(0)?.toIntOrNull() ?: return@filter false
            val lng = f.getOrNull(1)?.toIntOrNull() ?: return@filter false
            floor(lat / 1e5 / 0.25).toInt() == latI.toInt() && floor(lng / 1e5 / 0.25).toInt() == lngI.toInt()
        }
        return if (lines.isEmpty()) null else lines.joinToString("\n", postfix = "\n")
    }
}
