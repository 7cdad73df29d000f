/*
 * Exposes surcharge settings as a cold flow, where collecting it collects the snapshot source
 * through SurchargeMapCollector.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SurchargeFlow(private val source: Flow<DocumentSnapshot>) : Flow<SurchargeSettings> {
    override suspend fun collect(collector: FlowCollector<SurchargeSettings>) {
        source.collect(SurchargeMapCollector(collector))
    }
}
