/*
 * Feeds a collector the online cars: one empty list while no one is signed in, otherwise
 * every list the backend's onlineCars flow emits.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import uz.gotaksi.client.data.CarSpot

suspend fun onlineCarsFlatMap(
    collector: FlowCollector<List<CarSpot>>,
    uid: String?,
    model: ClientViewModel,
): Unit =
    collector.emitAll(
        if (uid == null) flowOf(emptyList<CarSpot>()) else model.backend.onlineCars(),
    )
