/*
 * Turns a Firestore snapshot flow into a ride flow by wrapping the downstream collector around the
 * source.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Typed [Ride] flow that maps document snapshots to rides. */
class RideFlow(private val source: Flow<DocumentSnapshot>) : Flow<Ride?> {
    override suspend fun collect(collector: FlowCollector<Ride?>) {
        // Collection is cold: each call collects source anew.
        source.collect(RideCollector(collector))
    }
}
