/*
 * One replacement HTTP server on this machine (127.0.0.1, a free port) for the web services the
 * code calls and that can't be had here: OSRM routing and Nominatim geocoding (Osrm, Nominatim
 * over StreetMap's stubs/uychi-map.txt), and whatever else registers in start(), one serve(...)
 * line per endpoint. start() is idempotent, points every gotaksi.*.url setting at this server and
 * returns its base URL.
 */
package uz.gotaksi.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

object ReplacementServer {
    private var server: HttpServer? = null
    private var base = ""

    @Synchronized fun start(): String {
        if (server != null) return base
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server = http
        base = "http://127.0.0.1:" + http.address.port
        serve("/route/", "gotaksi.osrm.url", Osrm::route)
        serve("/search", "gotaksi.nominatim.url", Nominatim::search)
        serve("/reverse", "gotaksi.nominatim.url", Nominatim::reverse)
        serve("/nav/t/", "gotaksi.navtiles.url", NavTileData::tile)
        http.executor = Executors.newCachedThreadPool { Thread(it, "replacement-server").apply { isDaemon = true } }
        http.start()
        return base
    }

    /**
     * Answers GET requests under [path] with [reply]'s JSON (null: 404) and points the setting
     * [property] at this server.
     */
    fun serve(path: String, property: String, reply: (path: String, query: Map<String, String>) -> String?) {
        System.setProperty(property, base)
        server!!.createContext(path) { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val (status, body) = try {
                reply(exchange.requestURI.path, query)?.let { 200 to it } ?: (404 to "{}")
            } catch (e: Exception) {
                500 to e.toString()
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
