package uz.gotaksi.client.data

import android.Manifest
import android.app.Activity
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uz.gotaksi.client.ClientPlatform
import uz.gotaksi.stubs.ReplacementServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GeoTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    private val looper = shadowOf(Looper.getMainLooper())

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ClientPlatform.init(app, false)
        ReplacementServer.start()
        looper.idleFor(Duration.ofMinutes(10)) // a device clock well past boot
    }

    private fun fix(lat: Double, lng: Double, accuracy: Float, ageMs: Long = 0) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; this.accuracy = accuracy; time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000
    }

    /** Runs [block] off the main thread while the main looper runs on, feeding [fixes] a second apart once updates are asked for. */
    private fun <T> device(vararg fixes: Location, block: suspend () -> T): T {
        val pending = ArrayDeque(fixes.toList())
        val result = CompletableFuture.supplyAsync { runBlocking { block() } }
        while (!result.isDone) {
            if (pending.isNotEmpty() && gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty())
                gps.simulateLocation(pending.removeFirst().apply { elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
            looper.idleFor(Duration.ofSeconds(1))
            Thread.sleep(2)
        }
        return result.get()
    }

    @Test
    fun locateMeAveragesThePreciseFixesAndNamesTheStreet() {
        // The 100 m fix is dropped; three fixes within 5 m end the wait at once.
        val loc = device(fix(41.0305, 71.8470, 4f), fix(41.0400, 71.8600, 100f), fix(41.0308, 71.8470, 4f), fix(41.0308, 71.8470, 4f)) {
            Geo.currentLocation()
        }!!
        assertEquals(41.0307, loc.first, 1e-9)
        assertEquals(71.8470, loc.second, 1e-9)
        // The geocoder finds nothing here, so the address comes from the Nominatim server.
        assertEquals("Mustaqillik ko'chasi, Markaz mahallasi", device { Geo.reverse(loc.first, loc.second) })
    }

    @Test
    fun wrongOrAbsentFixGivesWhatTheFallbackHas() {
        // Only an imprecise fix: after 10 s the one-shot fallback takes it from the cache.
        assertEquals(41.0400 to 71.8600, device(fix(41.0400, 71.8600, 100f)) { Geo.currentLocation() })
        // A fix older than two minutes is no current location, though it is still the last known one.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(41.0310, 71.8500, 3f, ageMs = 300_000))
        assertNull(device { Geo.currentLocation() })
        assertEquals(41.0310 to 71.8500, device { Geo.lastLocation() })
    }

    @Test
    fun locationOffAsksForTheSettingsDialog() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertNull(runBlocking { GpsSettings.resolution(activity) })
        gps.setLocationEnabled(false)
        assertFalse(GpsSettings.isOn(activity))
        assertNotNull(runBlocking { GpsSettings.resolution(activity) })
    }

    @Test
    fun reverseEndsInCoordinatesWhenGeocoderAndNominatimFail() {
        val nominatim = System.getProperty("gotaksi.nominatim.url")
        System.setProperty("gotaksi.nominatim.url", "$nominatim/gone")
        try {
            assertEquals("41.03050, 71.84700", device { Geo.reverse(41.0305, 71.847) })
        } finally {
            System.setProperty("gotaksi.nominatim.url", nominatim)
        }
    }
}
