/*
 * Checks Routing.route against the replacement OSRM server. The expected route comes from querying
 * the same server directly for alternatives and taking the one with the smallest distance; km,
 * seconds, minutes and endpoints are then compared. Pointing the OSRM URL at a missing path then
 * shows that a repeated trip is served from a per-direction cache.
 */
package uz.gotaksi.client.data

import android.app.Application
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uz.gotaksi.stubs.ReplacementServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoutingTest {
    @Test
    fun estimateRouteIsTheShortestAlternativeAndIsCachedPerDirection() {
        val base = ReplacementServer.start()
        val from = LatLng(41.0230, 71.8420); val to = LatLng(41.0380, 71.8600)
        val route = runBlocking { Routing.route(from, to) }!!
        // The server lists the fastest route first; the estimate takes the shortest of all.
        val routes = Json.parseToJsonElement(URL("$base/route/v1/driving/71.842,41.023;71.86,41.038?alternatives=3").readText())
            .jsonObject["routes"]!!.jsonArray.map { it.jsonObject }
        val shortest = routes.minBy { it["distance"]!!.jsonPrimitive.double }
        // This guards the test itself: if the shortest route were also the first, a client that
        // took the first route would pass as well.
        assertTrue(routes[0] != shortest)
        assertEquals(shortest["distance"]!!.jsonPrimitive.double / 1000, route.km, 1e-9)
        assertEquals(shortest["duration"]!!.jsonPrimitive.double, route.seconds, 1e-9)
        // 297.5 × 1.25 = 371.9 s, about 6.2 minutes, which shows as 6.
        assertEquals(6, route.minutes) // 297.5 s with a quarter more, in whole minutes
        assertEquals(41.0230, route.points.first().latitude, 0.001)
        assertEquals(71.8600, route.points.last().longitude, 0.001)
        // With the server gone, the same trip comes from the cache, the way back doesn't.
        System.setProperty("gotaksi.osrm.url", "$base/gone")
        try {
            // assertSame requires the cached object itself, not an equal route built anew.
            assertSame(route, runBlocking { Routing.route(from, to) })
            assertNull(runBlocking { Routing.route(to, from) })
        } finally {
            // The URL is restored so later tests reach the working stub again.
            System.setProperty("gotaksi.osrm.url", base)
        }
    }
}
