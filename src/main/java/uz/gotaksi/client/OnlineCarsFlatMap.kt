/*
 * Feeds a collector the online cars: one empty list while the location key is null, otherwise
 * every list the backend's onlineCars flow emits.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import uz.gotaksi.client.data.CarSpot

suspend fun onlineCarsFlatMap(
    collector: FlowCollector<List<CarSpot>>,
    latLngKey: String?,
    model: ClientViewModel,
): Unit =
    collector.emitAll(
        if (latLngKey == null) flowOf(emptyList<CarSpot>()) else model.backend.onlineCars(),
    )
