/*
 * Builds the client map's pins and route line and hands them to PlatformMap. With a driver present
 * the route runs from the driver to driverTarget, otherwise from from to to. A street route is
 * fetched asynchronously, and a remembered object carries the driver's heading across
 * recompositions.
 */
package uz.gotaksi.client.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import uz.gotaksi.client.data.CarSpot
import uz.gotaksi.client.data.LatLng
import uz.gotaksi.client.data.Routing
import uz.gotaksi.client.fixed
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

val UYCHI = LatLng(41.0304, 71.8514)

/**
 * Initial great-circle bearing from a to b in degrees, between -180 and 180 with 0 as north; for
 * a=(0,0), b=(0,1), x is 0 and y is positive, giving 90 (east).
 */
fun bearingDeg(a: LatLng, b: LatLng): Float {
    val la1 = a.latitude * (PI / 180); val la2 = b.latitude * (PI / 180)
    val dl = (b.longitude - a.longitude) * (PI / 180)
    val y = sin(dl) * cos(la2)
    val x = cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(dl)
    return (atan2(y, x) / (PI / 180)).toFloat()
}

/**
 * Mijoz xaritasi: qayerdan/qayerga pinlari, haydovchi, bo'sh taksilar va marshrut chizig'i.
 */
@Composable
fun ClientMap(
    modifier: Modifier,
    from: LatLng?,
    to: LatLng?,
    driver: LatLng?,
    onTap: ((LatLng) -> Unit)? = null,
    /** Haydovchi bo'lsa — marshrut oxiri. Berilmasa — [from]. */
    driverTarget: LatLng? = from,
    /** Bo'sh taksilar — faqat haydovchi yo'q paytda ko'rsatiladi. */
    freeCars: List<CarSpot> = emptyList(),
) {
    val marshStart = driver ?: from
    val marshEnd = if (driver != null) driverTarget else to

    // Ko'cha marshruti: haydovchi bo'lsa — haydovchidan driverTarget gacha, aks holda from→to.
    // Boshlang'ich nuqta 3 xonagacha yaxlitlanib kalit qilinadi.
    val startKey = marshStart?.let { "${fixed(it.latitude, 3)},${fixed(it.longitude, 3)}" }
    // Relaunches only when startKey or marshEnd changes, so driver moves under the rounding do not
    // refetch; the old route stays until the new one arrives.
    val route by produceState<Routing.Route?>(null, startKey, marshEnd) {
        value = if (marshStart != null && marshEnd != null) Routing.route(marshStart, marshEnd) else null
    }
    // Plain vars in a remembered instance survive recomposition without triggering one.
    class HeadingState { var deg = 0f; var last: LatLng? = null }
    val heading = remember { HeadingState() }
    // Haydovchi 3 m dan ko'proq siljiganda yo'nalish yangilanadi.
    if (driver != null) {
        val last = heading.last
        if (last == null) {
            heading.last = driver
        } else if (distanceKm(last.latitude, last.longitude, driver.latitude, driver.longitude) * 1000 > 3.0) {
            heading.deg = bearingDeg(last, driver)
            heading.last = driver
        }
    }
    // Marshrut chizig'i: topilgan yo'l nuqtalari boshi va oxiri bilan.
    val routeLine = if (marshStart != null && marshEnd != null) {
        val geo = route
        // Road points are framed by the exact endpoints so the line meets the pins; fewer than two
        // points count as no route.
        if (geo != null && geo.points.size >= 2) listOf(marshStart) + geo.points + listOf(marshEnd)
        else if (driver == null) listOf(marshStart, marshEnd)   // to'g'ri chiziq
        else emptyList()                                        // jonli rejimda chiziq yo'q
    } else emptyList()
    val points = listOfNotNull(
        if (from != null) MapPin(from, 0xFFE5484D.toInt(), "Qayerdan", 52, figure = PinFigure.CLIENT) else null,
        if (to != null) MapPin(to, 0xFF2F80ED.toInt(), "Qayerga", 46,
            figure = PinFigure.FLAG) else null,
        if (driver != null) MapPin(driver, 0xFFFFC21A.toInt(), "Haydovchi", 48, true, heading.deg,
            key = "driver") else null,
    )
    // Bo'sh taksilar faqat haydovchi bo'lmaganda ko'rsatiladi.
    val freePins = if (driver == null)
        freeCars.map { MapPin(LatLng(it.lat, it.lng), 0xFFFFC21A.toInt(), "Bo'sh taksi", 40, true,
            bearing = it.heading, key = "free-${it.id}") }
    else emptyList()
    val allPoints = freePins + points

    // fitKey ignores driver coordinates, so only pin, driver-presence or route changes alter it.
    PlatformMap(
        modifier = modifier,
        pins = allPoints,
        line = routeLine,
        fitKey = listOf(from, to, driver != null, route != null),
        onTap = onTap,
        focusOffsetY = 0.26f,
        from,
        to,
        driver,
    )
}
