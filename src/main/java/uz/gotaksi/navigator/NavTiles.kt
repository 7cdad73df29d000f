/*
 * Fetches road and house files for 0.25° grid cells, caches them under filesDir/navtiles and hands
 * them to RoadData and HouseData. The done set makes each cell load at most once per process. A
 * cell is released again only when neither file could be obtained. A 404 leaves an empty file on
 * disk, so that name is never requested from the network again.
 */
package uz.gotaksi.navigator

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Go Nav: 0.25°×0.25° (~28 km) plansheta'lar. Yo'l-chiziqlar RoadData'ga, uylar HouseData'ga qo'shiladi.
 */
object NavTiles {
  private val BASE get() = (System.getProperty("gotaksi.navtiles.url") ?: "https://tiles.example") + "/nav/t/"
  private const val T = 0.25            // plansheta kengligi °
  /**
   * done holds cell keys already claimed in this process; every access is inside
   * synchronized(done).
   */
  private val done = HashSet<String>()

  /** Nuqta uchun plansheta kaliti */
  fun key(p: Pt) = "${Math.floor(p.lat / T).toInt()}_${Math.floor(p.lng / T).toInt()}"

  /** Shu plansheta yo'lini yuklab RoadData'ga qo'sh (bir marta; ilk ishga tushgan yuklaydi). */
  suspend fun ensure(ctx: Context, p: Pt) = withContext(Dispatchers.IO) {
    // The key is claimed before any download, so concurrent callers for the same cell return at
    // once. For example, lat 41.3, lng 69.28 gives floor(165.2)=165 and floor(277.12)=277, so the
    // key is "165_277".
    val k = key(p); synchronized(done) { if (!done.add(k)) return@withContext }
    val dir = File(ctx.filesDir, "navtiles"); dir.mkdirs()
    // The cell bounds follow from the indices: 165, 277 gives 41.25..41.5 by 69.25..69.5. floor
    // keeps negatives correct, so -0.1/0.25 = -0.4 floors to -1, giving -0.25..0.
    val latI = Math.floor(p.lat / T).toInt(); val lngI = Math.floor(p.lng / T).toInt()
    val f = fetch(dir, "r_${k}.txt")
    val h = fetch(dir, "h_${k}.txt")   // har tile'ning o'z uy-qatori (bo'lmasa bo'sh)
    // The key is released only when both fetches failed, so a later call retries. An empty 404
    // file counts as success.
    if (f == null && h == null) { synchronized(done){ done.remove(k) }; return@withContext }
    if (f != null) RoadData.addTile(ctx, f, latI * T, lngI * T, (latI + 1) * T, (lngI + 1) * T)
    if (h != null) HouseData.addTile(ctx, h)
  }

  /** Fayl bor bo'lsa qaytar; yo'q bo'lsa yuklab diskka yoz. Bo'sh reza = keshda (qayta so'ramaslik). */
  private fun fetch(dir: File, name: String): File? {
    val file = File(dir, name)
    if (file.exists()) return file          // KESHDA = TARMOQSIZ. Bo'sh reza ham shu yerda.
    return try {
      val conn = URL(BASE + name).openConnection() as HttpURLConnection
      conn.connectTimeout = 15000; conn.readTimeout = 60000
      conn.setRequestProperty("Accept-Encoding", "gzip")
      try {
        when (conn.responseCode) {
          200 -> {
            // Writing to a .part name first keeps an interrupted download from sitting under the
            // final name, which the exists check would otherwise serve as cache.
            val tmp = File(dir, "$name.part")
            // Because the request sets Accept-Encoding itself, the body is unwrapped here only
            // when the server reports gzip.
            val inp = if (conn.contentEncoding == "gzip") GZIPInputStream(conn.inputStream) else conn.inputStream
            inp.use { input -> tmp.outputStream().use { out -> input.copyTo(out) } }
            tmp.renameTo(file)
            file
          }
          404 -> { file.writeText("") ; file }  // bo'sh — reza (qayta urinmaymiz)
          else -> null
        }
      } finally {
        // Runs on every branch, including the null result for other status codes.
        conn.disconnect()
      }
    } catch (e: Throwable) { null }
  }
}
