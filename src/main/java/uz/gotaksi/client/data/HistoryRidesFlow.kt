/*
 * Adapts a query-snapshot flow into a flow of ride lists by collecting the source through
 * HistoryMapCollector on each collect.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HistoryRidesFlow(
    private val source: Flow<QuerySnapshot>,
) : Flow<List<Ride>> {
    override suspend fun collect(collector: FlowCollector<List<Ride>>) {
        source.collect(HistoryMapCollector(collector))
    }
}
