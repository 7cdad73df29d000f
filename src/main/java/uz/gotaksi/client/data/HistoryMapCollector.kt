/*
 * Converts each query snapshot into a list of rides sorted newest first and emits that list to the
 * wrapped collector.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class HistoryMapCollector(
    private val collector: FlowCollector<List<Ride>>,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        val list = ArrayList<Ride>()
        for (doc in value.documents) {
            val ride = doc.toRide()
            // Documents that toRide cannot convert are skipped instead of failing the whole list.
            if (ride != null) list.add(ride)
        }
        // Every snapshot emits a list, and the list is empty when no document converts.
        collector.emit(list.sortedWith(RideCreatedAtDescending()))
    }
}
