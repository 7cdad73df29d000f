/*
 * Builds one BonusSettings per document snapshot and emits it downstream.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

class BonusSettingsMappedCollector(
    private val collector: FlowCollector<BonusSettings>
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        // Null reads fall back to defaults: a snapshot without percent or maxEarn gives 0.0 and
        // 0L, and one without enabled gives false.
        collector.emit(
            BonusSettings(
                enabled = value.bool("enabled") ?: false,
                percent = value.num("percent") ?: 0.0,
                maxEarn = value.long("maxEarn") ?: 0L,
            )
        )
    }
}
