/*
 * Drives the navigator example in a compose test: feeds GPS fixes, waits on the looper and the
 * replacement server, and reads back the screen's text and the map's sources.
 */
package uz.gotaksi.navigator.example

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import uz.gotaksi.navigator.NavViewModel

class NavExample(private val compose: AndroidComposeTestRule<*, NavExampleActivity>) {
    val activity get() = compose.activity
    val vm: NavViewModel get() = ViewModelProvider(activity)[NavViewModel::class.java]

    fun fix(lat: Double, lng: Double) {
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    /** Lets posted work, compose frames and background calls (the replacement server) run. */
    fun idle() {
        repeat(3) { ShadowLooper.idleMainLooper(); compose.mainClock.advanceTimeBy(50); Thread.sleep(30) }
    }

    fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows: ${screenText()}" }
            idle()
        }
    }

    val map: MapLibreMap get() {
        var m: MapLibreMap? = null
        mapView().getMapAsync { m = it }
        ShadowLooper.idleMainLooper()
        return m!!
    }

    fun mapView(v: View = activity.window.decorView): MapView =
        if (v is MapView) v else (v as ViewGroup).let { g -> (0 until g.childCount).firstNotNullOf { runCatching { mapView(g.getChildAt(it)) }.getOrNull() } }

    fun source(id: String): List<Feature> = map.style!!.getSourceAs<GeoJsonSource>(id)!!.querySourceFeatures()

    fun screenText(): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
            n.children.forEach { walk(it) }
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }
}
