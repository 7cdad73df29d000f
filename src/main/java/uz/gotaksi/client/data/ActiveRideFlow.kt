/*
 * Turns each query snapshot into its newest ride. Documents that toRide cannot convert are
 * dropped, and the ride with the largest createdAt is emitted, or null if none remain.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Faol safar — hujjatlar ichidan eng kech yaratilgan safar (bo‘lmasa null).
 */
class ActiveRideFlow(
    private val upstream: Flow<QuerySnapshot>
) : Flow<Ride?> {
    override suspend fun collect(collector: FlowCollector<Ride?>) {
        upstream.collect { snap ->
            collector.emit(snap.documents.mapNotNull { it.toRide() }.maxByOrNull { it.createdAt })
        }
    }
}
