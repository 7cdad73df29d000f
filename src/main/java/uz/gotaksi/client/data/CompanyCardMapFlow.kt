/*
 * Wraps a document-snapshot flow so that each collect re-collects the source through
 * CompanyCardMapCollector, giving one optional card pair per snapshot.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CompanyCardMapFlow(
    private val source: Flow<DocumentSnapshot>,
) : Flow<Pair<String, String>?> {
    override suspend fun collect(collector: FlowCollector<Pair<String, String>?>) {
        source.collect(CompanyCardMapCollector(collector))
    }
}
