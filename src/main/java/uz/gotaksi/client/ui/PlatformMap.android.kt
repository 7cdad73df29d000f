/*
 * Shows the ride map on Android: without a Maps key it hands everything to OsmMap, otherwise it
 * draws a Google map. In the Google branch the camera starts at from (or UYCHI) and is re-fitted
 * to the from, to and driver points when they change. Taps are converted back to the app's LatLng
 * and passed to onTap.
 */
package uz.gotaksi.client.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import uz.gotaksi.client.ClientPlatform
import uz.gotaksi.client.data.LatLng
import com.google.android.gms.maps.model.LatLng as GoogleLatLng

private const val USE_GO_MAP = false

/**
 * Copies latitude and longitude into Google's own LatLng type, which the Google map API requires
 * instead of the app's data class.
 */
private fun LatLng.toGoogleLatLng(): GoogleLatLng = GoogleLatLng(latitude, longitude)

/**
 * Platforma xaritasi: Google Maps kaliti bo'lsa Google Maps, bo'lmasa [OsmMap]. Google Maps'da
 * From/To va haydovchi markerlari chiziladi.
 */
@SuppressLint("MissingPermission")
@Composable
fun PlatformMap(
    modifier: Modifier,
    pins: List<MapPin>,
    line: List<LatLng>,
    fitKey: Any?,
    onTap: ((LatLng) -> Unit)?,
    focusOffsetY: Float,
    from: LatLng?,
    to: LatLng?,
    driver: LatLng?,
) {
    // Only the OSM branch receives pins, line, fitKey and focusOffsetY; the Google branch below
    // draws only the from, to and driver points.
    if (USE_GO_MAP) {
        GoClientMap(modifier, pins, line, fitKey, onTap, focusOffsetY)
        return
    }
    if (!ClientPlatform.hasMapsKey) {
        // Kalit yo'q bo'lsa — OpenStreetMap xaritasi.
        OsmMap(modifier, pins, line, fitKey, onTap, focusOffsetY)
        return
    }
    val context = LocalContext.current
    // Checked on every recomposition; the result switches the my-location layer in MapProperties,
    // which is why MissingPermission is suppressed.
    val hasLocPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

    // Boshlang'ich kamera: `from` nuqtasi, u bo'lmasa UYCHI.
    val cameraState = rememberCameraPositionState {
        // This initializer runs only when the camera state is first remembered, so later changes
        // to from do not move the camera here; the effect below does that.
        position = CameraPosition.fromLatLngZoom((from ?: UYCHI).toGoogleLatLng(), 14f)
    }
    // Manzillar o'zgarganda kamerani barcha nuqtalarga moslash.
    LaunchedEffect(from, to, driver != null) {
        // The effect is keyed on driver != null, not on the driver's position, so a moving driver
        // does not re-fit the camera. runCatching discards any failure of the bounds update or
        // animation instead of crashing.
        runCatching {
            val pts = listOfNotNull(from, to, driver).map { it.toGoogleLatLng() }
            when {
                // For example, with from and to set and no driver, the camera fits one box holding
                // both points with 160 px padding.
                pts.size >= 2 -> {
                    val b = LatLngBounds.builder(); pts.forEach { b.include(it) }
                    cameraState.animate(CameraUpdateFactory.newLatLngBounds(b.build(), 160))
                }
                pts.size == 1 -> cameraState.animate(CameraUpdateFactory.newLatLngZoom(pts[0], 15f))
                else -> Unit
            }
        }
    }

    val properties = MapProperties(isMyLocationEnabled = hasLocPerm)
    val uiSettings = MapUiSettings(mapToolbarEnabled = false, zoomControlsEnabled = false)

    GoogleMap(
        modifier = modifier,
        cameraPositionState = cameraState,
        properties = properties,
        uiSettings = uiSettings,
        onMapClick = { ll -> onTap?.invoke(LatLng(ll.latitude, ll.longitude)) },
    ) {
        // `pins` emas, faqat From/To va haydovchi markerlari.
        from?.let {
            Marker(
                state = MarkerState(it.toGoogleLatLng()),
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED),
                title = "Qayerdan",
            )
        }
        to?.let {
            Marker(
                state = MarkerState(it.toGoogleLatLng()),
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE),
                title = "Qayerga",
            )
        }
        driver?.let {
            Marker(
                state = MarkerState(it.toGoogleLatLng()),
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW),
                title = "Haydovchi",
            )
        }
        // From va To orasida to'g'ri chiziq.
        if (from != null && to != null) {
            // A straight two-point segment, not a road route; it is drawn only when both ends
            // exist.
            Polyline(points = listOf(from.toGoogleLatLng(), to.toGoogleLatLng()), color = Go.accent, width = 10f)
        }
    }
}
