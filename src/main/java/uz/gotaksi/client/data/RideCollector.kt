/*
 * Forwards every document snapshot downstream as the Ride or null that toRide returns, one per
 * snapshot.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class RideCollector(private val collector: FlowCollector<Ride?>) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        collector.emit(value.toRide())
    }
}
