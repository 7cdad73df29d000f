/*
 * Turns each query snapshot into a list of ClientCard sorted newest first and emits exactly one
 * list per snapshot, empty when no document qualifies.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class CardsMappedCollector(
    private val collector: FlowCollector<List<ClientCard>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Cards are paired with createdAt, 0L when absent, so times 300, none and 500 sort into
        // 500, 300, then the undated card; ties keep document order.
        value.documents
            .mapNotNull { doc ->
                val id = doc.id
                // Documents without last4 are skipped
                val last4 = doc.str("last4") ?: return@mapNotNull null
                ClientCard(
                    id = id,
                    last4 = last4,
                    brand = doc.str("brand").orEmpty(),
                    holder = doc.str("holder").orEmpty(),
                    expiry = doc.str("expiry").orEmpty(),
                ) to (doc.long("createdAt") ?: 0L)
            }
            .sortedWith(PairSecondDescending())
            .map { (card, _) -> card }
            .also { collector.emit(it) }
    }
}
