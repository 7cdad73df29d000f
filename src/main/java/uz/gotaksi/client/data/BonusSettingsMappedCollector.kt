/*
 * Builds one BonusSettings per document snapshot and emits it downstream.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

class BonusSettingsMappedCollector<T>(
    private val collector: FlowCollector<BonusSettings>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val snapshot = value as DocumentSnapshot
        // Null reads fall back to defaults: a snapshot without percent or maxEarn gives 0.0 and
        // 0L, and one without enabled gives false.
        collector.emit(
            BonusSettings(
                enabled = snapshot.bool("enabled") ?: false,
                percent = snapshot.num("percent") ?: 0.0,
                maxEarn = snapshot.long("maxEarn") ?: 0L,
            )
        )
    }
}
