/*
 * Renders the osmdroid-backed map composables inside a Robolectric activity and inspects the
 * resulting MapView's overlays: markers by title, the route polyline, marker rotation, icon
 * proportions, and the camera after a recenter. Composition runs on the main looper, so each
 * change of state or camera is followed by idling the looper for a set time before the map is
 * read. The last two tests use the replacement server; the final one draws ClientViewModel's
 * free-car flow, which is fed from the presence collection.
 */
package uz.gotaksi.client.ui

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.gotaksi.client.ClientViewModel
import uz.gotaksi.client.data.CarSpot
import uz.gotaksi.client.data.ClientBackend
import uz.gotaksi.client.data.LatLng
import uz.gotaksi.navigator.GoMapBus
import uz.gotaksi.stubs.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class ClientMapTest {
    private val pickup = LatLng(41.0304, 71.8514)
    private val destination = LatLng(41.0400, 71.8650)

    /**
     * Advances the paused main looper by ms, which runs the composition, layout and animation work
     * that falls due in that time.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Takes an activity through create, start and resume, sets the content, and idles 100 ms so
     * the map view exists; the !! fails the test if no MapView was composed.
     */
    private fun show(content: @Composable () -> Unit): MapView {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        idle(100)
        return findMap(activity.window.decorView)!!
    }

    private fun show(pins: List<MapPin>, line: List<LatLng> = emptyList()) =
        show { OsmMap(Modifier.fillMaxSize(), pins, line) }

    private fun MapView.markers() = overlays.filterIsInstance<Marker>()

    /**
     * Depth-first search of the view tree that returns the first MapView it meets.
     */
    private fun findMap(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findMap(g.getChildAt(it)) } }

    @Test
    fun pinsRouteAndCarHeadingAreDrawnWithTheirArt() {
        val driver = LatLng(41.0350, 71.8580)
        val map = show(
            listOf(
                MapPin(pickup, 0xFFE5484D.toInt(), "Qayerdan", 52, figure = PinFigure.CLIENT),
                MapPin(destination, 0xFF2F80ED.toInt(), "Qayerga", 46, figure = PinFigure.FLAG),
                MapPin(driver, 0xFFFFC21A.toInt(), "Haydovchi", 48, true, 90f, key = "driver"),
            ),
            line = listOf(driver, LatLng(41.0330, 71.8550), pickup),
        )
        // single() also proves that exactly one polyline is drawn, with one point for each entry
        // of line.
        val route = map.overlays.filterIsInstance<Polyline>().single()
        assertEquals(3, route.actualPoints.size)
        val markers = map.markers().associateBy { it.title }
        assertEquals(GeoPoint(destination.latitude, destination.longitude), markers.getValue("Qayerga").position)
        val car = markers.getValue("Haydovchi")
        assertTrue(car.isFlat)
        // A heading of 90 shows as rotation -90, because the marker's rotation is the heading
        // negated.
        assertEquals(-90f, car.rotation)
        // each pin carries its own art, told apart by its proportions: the man sprite (180:270),
        // the flag figure (24:32) and the top-view taxi (160:340), not the fallback dot or arrow
        fun proportion(m: Marker, w: Int, h: Int) = (m.icon as BitmapDrawable).bitmap.let { assertEquals(it.height * w / h, it.width) }
        proportion(markers.getValue("Qayerdan"), 180, 270)
        proportion(markers.getValue("Qayerga"), 24, 32)
        proportion(car, 160, 340)
    }

    @Test
    fun recenterMovesTheCameraBackToTheFirstFittedPin() {
        val map = show(listOf(MapPin(pickup, 0xFFE5484D.toInt())))
        // The camera is moved away first so that the recenter has to bring it back.
        map.controller.setZoom(12.0)
        map.controller.setCenter(GeoPoint(41.2, 72.1))
        GoMapBus.recenter()
        // 2 s lets the camera animation finish before the centre and the 17.5 zoom are read.
        idle(2000)
        assertEquals(pickup.latitude, map.mapCenter.latitude, 1e-4)
        assertEquals(pickup.longitude, map.mapCenter.longitude, 1e-4)
        assertEquals(17.5, map.zoomLevelDouble, 1e-6)
    }

    @Test
    fun clientMapShowsFreeCarsUntilADriverComesThenFollowsTheDriver() {
        ReplacementServer.start()
        var driver by mutableStateOf<LatLng?>(null)
        val free = CarSpot("c1", 41.0320, 71.8530, heading = 45f)
        // driver is Compose state, so assigning to it below recomposes ClientMap in place.
        val map = show { ClientMap(Modifier.fillMaxSize(), pickup, destination, driver, freeCars = listOf(free)) }
        val freePin = map.markers().single { it.title == "Bo'sh taksi" }
        assertEquals(GeoPoint(free.lat, free.lng), freePin.position)
        // A free-car heading of 45 gives rotation -45, the same negation as for the driver.
        assertEquals(-45f, freePin.rotation)

        driver = LatLng(41.0300, 71.8500)
        idle(100)
        // Once a driver is set, the free cars are no longer drawn.
        assertTrue(map.markers().none { it.title == "Bo'sh taksi" })
        driver = LatLng(41.0300, 71.8600) // ~840 m east
        idle(100)
        val car = map.markers().single { it.title == "Haydovchi" }
        assertEquals(GeoPoint(41.0300, 71.8600), car.position)
        // The heading comes from the move between the two driver positions: due east is 90, drawn
        // as -90.
        assertEquals(-90f, car.rotation, 0.1f)
    }

    @Test
    fun busyAndStaleCarsOfTheViewModelAreNotDrawn() {
        // the seed holds driver1 and driver2 free and driver3 busy; a fourth went quiet 4 minutes ago
        FirebaseFirestore.getInstance().collection("presence").document("driver4").set(
            mapOf("online" to true, "busy" to false, "lat" to 41.0300, "lng" to 71.8400, "at" to System.currentTimeMillis() - 240_000),
        )
        runBlocking { ClientBackend.instance.signInAnonymously() }
        val vm = ClientViewModel()
        val map = show { ClientMap(Modifier.fillMaxSize(), pickup, null, null, freeCars = vm.freeCars.collectAsState().value) }
        // 500 ms lets presence snapshots pass through vm.freeCars into the composed map.
        idle(500)
        val drawn = map.markers().filter { it.title == "Bo'sh taksi" }.map { it.position }.toSet()
        // containsAll and none leave room for other free cars; the check only fixes the listed
        // positions as drawn or not drawn.
        assertTrue(drawn.containsAll(listOf(GeoPoint(41.0312, 71.8497), GeoPoint(41.0289, 71.8561))))
        assertTrue(drawn.none { it == GeoPoint(41.0335, 71.8528) || it == GeoPoint(41.0300, 71.8400) })
    }
}
