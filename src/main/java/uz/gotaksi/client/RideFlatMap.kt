/*
 * Forwards the backend's ride flow for the given request id, or emits one null when no request id
 * is set.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun rideFlatMap(
    collector: FlowCollector<uz.gotaksi.client.data.Ride?>,
    requestId: String?,
    model: ClientViewModel,
): Unit =
    collector.emitAll(
        if (requestId == null) flowOf(null) else model.backend.ride(requestId),
    )
