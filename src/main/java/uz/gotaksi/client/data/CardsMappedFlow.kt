/*
 * Maps a stream of query snapshots to card lists by wrapping the downstream collector on every
 * collect.
 */
package uz.gotaksi.client.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import dev.gitlive.firebase.firestore.QuerySnapshot

class CardsMappedFlow(
    private val flow: Flow<QuerySnapshot>
) : Flow<List<ClientCard>> {
    override suspend fun collect(collector: FlowCollector<List<ClientCard>>) {
        flow.collect(CardsMappedCollector(collector))
    }
}
