/*
 * Feeds a collector surcharge settings: a default SurchargeSettings while the location key is
 * null, otherwise every value from the backend's surcharge flow.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import uz.gotaksi.client.data.SurchargeSettings

suspend fun surchargeFlatMap(
    collector: FlowCollector<SurchargeSettings>,
    latLngKey: String?,
    model: ClientViewModel,
): Unit =
    collector.emitAll(
        if (latLngKey == null) flowOf(SurchargeSettings()) else model.backend.surcharge(),
    )
