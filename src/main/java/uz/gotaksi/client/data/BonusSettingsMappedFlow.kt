/*
 * Adapts a stream of document snapshots into BonusSettings by wrapping the downstream collector;
 * each collect subscribes to the upstream flow again.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BonusSettingsMappedFlow(
    private val flow: Flow<DocumentSnapshot>
) : Flow<BonusSettings> {
    override suspend fun collect(collector: FlowCollector<BonusSettings>) {
        flow.collect(BonusSettingsMappedCollector(collector))
    }
}
