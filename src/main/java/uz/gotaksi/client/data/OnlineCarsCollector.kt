/*
 * Maps each online-cars query snapshot to a CarSpot list, emitting one list downstream per
 * snapshot, as installed by OnlineCarsFlow.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

/** Sxema o'zgarsa tolerant: lat/lng bo'lmagan hujjatlar o'tkazib yuboriladi. */
internal class OnlineCarsCollector(
    private val collector: FlowCollector<List<CarSpot>>,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Documents where num gives null for lat or lng are dropped, so the list may be empty; a
        // missing busy becomes false and a missing at becomes 0.
        val cars = value.documents.mapNotNull { d ->
            val lat = d.num("lat") ?: return@mapNotNull null
            val lng = d.num("lng") ?: return@mapNotNull null
            CarSpot(
                id = d.id,
                lat = lat,
                lng = lng,
                busy = d.bool("busy") ?: false,
                at = d.long("at") ?: 0L,
            )
        }
        collector.emit(cars)
    }
}
