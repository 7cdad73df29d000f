/*
 * Drives the example screen through NavExample to check that a camera and a shop added from the
 * menu appear in the map's "cams" and "poi" GeoJSON sources at the car's position, and that a tap
 * on that spot plus a confirming button removes them. Each test first moves the car with drive,
 * opens the menu, then polls the map source with at until the feature shows up or goes away. The
 * shop test also advances the looper a second per poll, since the poi source follows the map's
 * ticker. The camera test reads the Firestore "cameras" collection to see the stored coordinates
 * too.
 */
package uz.gotaksi.navigator

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import uz.gotaksi.navigator.example.NavExample
import uz.gotaksi.navigator.example.NavExampleActivity
import uz.gotaksi.navigator.example.NavExampleApp

/** Cameras and shops in the navigator example: the menu adds them, a tap on the map offers removal. */
@RunWith(RobolectricTestRunner::class)
@Config(application = NavExampleApp::class)
class CameraAndShopScreenTest {
    @get:Rule val compose = createAndroidComposeRule<NavExampleActivity>()
    private val nav by lazy { NavExample(compose) }

    /**
     * True when any feature of the named source lies under 1 m from p by Geo.dist; each geometry
     * is cast to Point, so only point sources can be checked this way.
     */
    private fun at(source: String, p: Pt) = nav.source(source).any { f ->
        (f.geometry() as Point).let { Geo.dist(Pt(it.latitude(), it.longitude()), p) < 1 }
    }
    private fun menu(item: String) {
        // Each click is followed by idle so the menu has recomposed before the next node is looked
        // up.
        compose.onNodeWithContentDescription("Menyu").performClick(); nav.idle()
        compose.onNodeWithText(item).performClick(); nav.idle()
    }
    /**
     * Waits until the view model's position equals the car exactly, so whatever is added lands at
     * car and at() finds it within 1 m.
     */
    private fun drive(car: Pt) { nav.fix(car.lat, car.lng); nav.waitFor { nav.vm.me.value == car } }
    /** The map's data is refreshed by its one-second ticker. */
    private fun tick() { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); nav.idle() }

    @Test fun menuAddsACameraAtTheCarForEveryoneAndATapRemovesIt() {
        val car = Pt(41.0224, 71.8414)
        drive(car)
        menu("Kamera q\u00f6\u015fi\u015f")
        nav.waitFor { at("cams", car) }
        assertEquals("Kamera q\u00f6\u015fildi \u2014 hamma haydov\u00e7ilar k\u00f6radi", nav.vm.message.value)
        val stored = FirebaseFirestore.getInstance().collection("cameras").get().result.documents
        assertTrue(stored.any { it.getDouble("lat") == car.lat && it.getDouble("lng") == car.lng })

        // A map click at the camera's own coordinates is what brings up the removal button pressed
        // next.
        nav.map.performClick(LatLng(car.lat, car.lng)); nav.idle()
        compose.onNodeWithText("Kamera y\u00f6q \u2014 olib ta\u015fla\u015f").performClick()
        nav.waitFor { !at("cams", car) }
        assertEquals("Kamera olib ta\u015flandi", nav.vm.message.value)
    }

    @Test fun shopFormAddsAPoiThatItsOwnerRemovesByATap() {
        val car = Pt(41.0270, 71.8520)
        drive(car)
        menu("D\u00f6kon q\u00f6\u015fi\u015f")
        compose.onNodeWithText("D\u00f6kon nomi").performTextInput("Shifo dorixonasi")
        compose.onNodeWithText("Dorixona").performClick()
        compose.onNodeWithText("Telefon (ixtiyoriy)").performTextInput("+998901234567")
        compose.onNodeWithText("Saqla\u015f").performClick()
        // tick sits inside the condition so every poll advances the looper one second and lets the
        // ticker copy Shops into the poi source.
        nav.waitFor { tick(); at("poi", car) }
        // single fails if the form stored no shop, or more than one, at exactly the car's
        // position.
        val shop = Shops.items.value.single { it.at == car }
        assertEquals("pharmacy" to "+998901234567", shop.cat to shop.phone)

        nav.map.performClick(LatLng(car.lat, car.lng)); nav.idle()
        compose.onNodeWithText("\u00d6\u00e7iri\u015f").performClick()
        // The removal also only reaches the map on a tick, so the wait ticks again until the
        // feature is gone.
        nav.waitFor { tick(); !at("poi", car) }
        assertEquals("D\u00f6kon \u00f6\u00e7irildi", nav.vm.message.value)
        assertTrue(Shops.items.value.none { it.at == car })
    }
}
