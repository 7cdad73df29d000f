/*
 * Tests NavViewModel under Robolectric with ReplacementServer answering routing and weather. GPS
 * fixes are simulated on the shadow LocationManager and the main looper is idled so the view
 * model's listeners and posted results run. Spoken clips are observed by collecting every
 * ShadowMediaPlayer created and naming its resource. Tests cover remaining distance and steps,
 * rerouting, late answers to an older destination, arrival, mute, recent places and the traffic
 * estimate.
 */
package uz.gotaksi.navigator

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.sun.net.httpserver.HttpServer
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import uz.gotaksi.stubs.ReplacementServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NavViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val from = Pt(41.0224, 71.8430)     // Bobur ko'chasi, west end
    private val to = Pt(41.0344, 71.8590)       // Navoiy ko'chasi, east

    private val players = mutableListOf<ShadowMediaPlayer>()
    /** Clips NavVoice played, by name. */
    private fun said() = players.filter { it.sourceResId != 0 }.map { app.resources.getResourceEntryName(it.sourceResId) }

    @Before fun setUp() {
        ReplacementServer.start()
        // Every media file reports a 50 ms duration with no preparation delay, and each created
        // player's shadow is kept for said().
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(50, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun fix(p: Pt) {
        // A second of looper time passes before each fix, so consecutive fixes are at least that
        // far apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = p.lat; longitude = p.lng; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(l)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls up to 400 times, 20 ms apart (about 8 s plus idling), running the main looper each
     * time so results posted from background calls are applied.
     */
    private fun await(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Starts GPS, gives the first fix at from, asks for a route to to and waits until guidance is
     * on.
     */
    private fun navigating(): NavViewModel = NavViewModel(app).apply {
        startGps(); fix(from)
        navigateTo("Bozor", to)
        await("guidance") { navigating.value }
    }

    @Test fun routeGivesStepsAndRemainingFiguresFallAsFixesCome() {
        val vm = navigating()
        val r = vm.route.value!!
        assertTrue(r.steps.count { it.action != null } >= 2)
        assertNotNull(vm.nextStep.value)
        assertEquals("nav_route_ready", said().first())
        // Before any movement the remaining distance equals the full route length within 1 m.
        assertEquals(r.meters, vm.remainingM.value, 1.0)
        val m0 = vm.remainingM.value; val s0 = vm.remainingS.value
        // Geo.pointAt(r, 300.0).first is the point 300 m along the route; after a fix there the
        // remaining distance must drop by 300 ± 5 m.
        fix(Geo.pointAt(r, 300.0).first)
        assertEquals(m0 - 300, vm.remainingM.value, 5.0)
        assertTrue(vm.remainingS.value < s0)
        // Passed steps are dropped: the next one must lie more than 308 m along, beyond the car at
        // 300 m.
        assertTrue(vm.nextStep.value!!.along > 308)
        // 60 m before a turn the blinker shows its side
        val turn = r.steps.first { it.along > 400 && (it.action == "left" || it.action == "right") }
        fix(Geo.pointAt(r, turn.along - 60).first)
        assertSame(turn, vm.nextStep.value)
        // turnBlink is 1 for a right turn and -1 for a left.
        assertEquals(if (turn.action == "right") 1 else -1, vm.turnBlink.value)
        // weather comes with the first fix, from the replacement endpoint's nearest station
        await("weather") { vm.weather.value != null }
        assertEquals(WeatherNow(25, WeatherNow.Kind.CLEAR), vm.weather.value)
    }

    @Test fun fixesFarOffTheRouteRerouteOnTheThird() {
        val vm = navigating()
        val r = vm.route.value
        val off = Pt(41.0150, 71.8430)          // 800 m south of the route
        // Two far-off fixes and two more seconds must leave the very same route object; only the
        // third brings a new one, compared by identity.
        fix(off); fix(off)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertSame(r, vm.route.value)
        fix(off)
        await("reroute") { vm.route.value !== r }
        assertEquals("nav_rerouted", said().last())
        assertTrue(vm.navigating.value)
    }

    @Test fun aNewerDestinationKeepsItsRouteWhenTheOlderOneAnswersLate() {
        val vm = NavViewModel(app).apply { startGps(); fix(from) }
        val osrm = System.getProperty("gotaksi.osrm.url")
        // The first destination as lng,lat with six decimals, Locale.US forcing a dot, so its
        // request URI can be recognised.
        val toFirst = String.format(Locale.US, "%.6f,%.6f", to.lng, to.lat)
        // forwards to the replacement server; the route to the first destination answers 1.5 s late
        val slow = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                if (toFirst in ex.requestURI.toString()) Thread.sleep(1_500)
                val body = URL(osrm + ex.requestURI).readBytes()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            executor = Executors.newCachedThreadPool(); start()
        }
        // The property is switched for this test and restored in finally, with the server stopped,
        // so later tests route through ReplacementServer again.
        System.setProperty("gotaksi.osrm.url", "http://127.0.0.1:${slow.address.port}")
        try {
            val second = Pt(41.0304, 71.8450)
            vm.setDestination("Bozor", to)
            vm.setDestination("Maktab", second)
            await("the second route") { vm.route.value != null }
            // After the second route arrives, 2 s more lets the first request's 1.5 s late answer
            // come in; the route must still end within 100 m of the second place and busy must be
            // off.
            Thread.sleep(2_000)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(Geo.dist(vm.route.value!!.points.last(), second) < 100)
            assertFalse(vm.busy.value)
        } finally {
            System.setProperty("gotaksi.osrm.url", osrm); slow.stop(0)
        }
    }

    @Test fun arrivalWithin30mEndsGuidance() {
        val vm = navigating()
        // One fix 25 m from the destination, under the 30 m limit, ends guidance and clears
        // destination and route.
        fix(offsetPt(to, 270.0, 25.0))
        assertEquals("Manzilga yetib keldingiz", vm.message.value)
        assertEquals("nav_arrived", said().last())
        assertFalse(vm.navigating.value)
        assertNull(vm.dest.value)
        assertNull(vm.route.value)
    }

    @Test fun muteSilencesTheClips() {
        val vm = NavViewModel(app)
        vm.toggleMute()
        // While muted, sayClip creates no player with a resource, so said() stays empty.
        vm.sayClip("nav_arrived")
        assertTrue(vm.muted.value)
        assertTrue(said().isEmpty())
        vm.toggleMute()
        vm.sayClip("nav_arrived")
        assertEquals(listOf("nav_arrived"), said())
    }

    @Test fun recentsAreNewestFirstOncePerPlaceWhileWaitingForGps() {
        val vm = NavViewModel(app)
        // Without a fix, each call only records the place and leaves the waiting message; the
        // third lies 10 m from the first Bozor, so it counts as the same place and moves to the
        // front instead of adding a row.
        vm.setDestination("Bozor", to)
        vm.setDestination("Maktab", from)
        vm.setDestination("Bozor", offsetPt(to, 0.0, 10.0))
        assertEquals(listOf("Bozor", "Maktab"), NavPlaces.recent(app).map { it.name })
        assertEquals("GPS signali kutilmoqda…", vm.message.value)
    }

    @Test fun trafficScoreIsHighInTheEveningRushAndLowAtNight() {
        // Only the hour varies; the day stays fixed so the weekday is the same for every estimate.
        fun at(h: Int) = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 16, h, 0) }   // a Wednesday
        assertEquals("Tirbandlik", TrafficScore.label(TrafficScore.estimate(at(18))))
        assertEquals("Y\u00f6llar o\u00e7iq", TrafficScore.label(TrafficScore.estimate(at(3))))
        // Snow adds exactly 2 to the morning estimate.
        assertEquals(TrafficScore.estimate(at(8)) + 2, TrafficScore.estimate(at(8), WeatherNow.Kind.SNOW))
    }
}
