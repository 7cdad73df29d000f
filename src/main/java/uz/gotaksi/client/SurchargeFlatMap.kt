/*
 * Feeds a collector surcharge settings: a default SurchargeSettings while no one is signed in,
 * otherwise every value from the backend's surcharge flow.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import uz.gotaksi.client.data.SurchargeSettings

suspend fun surchargeFlatMap(
    collector: FlowCollector<SurchargeSettings>,
    uid: String?,
    model: ClientViewModel,
): Unit =
    collector.emitAll(
        if (uid == null) flowOf(SurchargeSettings()) else model.backend.surcharge(),
    )
