/*
 * Picks a BonusSettings stream by sign-in state and forwards it into the collector, so invoke
 * returns only when that stream completes.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import uz.gotaksi.client.data.BonusSettings

/**
 * Given the signed-in uid (nullable), emits a [BonusSettings] flow into the collector.
 * Signed out → default `BonusSettings()`; signed in → the backend bonus settings.
 */
class BonusSettingsSwitch(
    private val viewModel: ClientViewModel,
) {
    suspend fun invoke(collector: FlowCollector<BonusSettings>, uid: String?) {
        val next: Flow<BonusSettings> = if (uid == null) {
            // A single default value, so signed-out collectors still receive settings.
            flowOf(BonusSettings())
        } else {
            // This is not keyed by uid, so every signed-in user gets the same backend settings
            // flow.
            viewModel.backend.bonusSettings()
        }
        collector.emitAll(next)
    }
}
