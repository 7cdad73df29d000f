/*
 * Builds the road route between an optional start/end place pair; routeForPlaces returns null
 * early when either place is missing or lacks coordinates, so Routing.route only ever gets two
 * complete points.
 */
package uz.gotaksi.client

import uz.gotaksi.client.data.LatLng
import uz.gotaksi.client.data.Place
import uz.gotaksi.client.data.Routing

/** Пара точек поездки «откуда»/«куда». */
internal fun combineTripPlaces(start: Place?, end: Place?): Pair<Place?, Place?> = start to end

/** Маршрут между точками «откуда»/«куда»; `null`, если какой-то точки или её координат нет. */
internal suspend fun routeForPlaces(places: Pair<Place?, Place?>): Routing.Route? {
    val start = places.first ?: return null
    val end = places.second ?: return null
    if (!start.hasCoords || !end.hasCoords) return null
    return Routing.route(LatLng(start.lat, start.lng), LatLng(end.lat, end.lng))
}
