/*
 * Streams a client's ride history from the backend, falling back to a single empty list when the
 * client id is null.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun historyFlatMap(
    collector: FlowCollector<List<uz.gotaksi.client.data.Ride>>,
    clientId: String?,
    model: ClientViewModel,
): Unit =
    collector.emitAll(
        if (clientId == null) flowOf(emptyList<uz.gotaksi.client.data.Ride>()) else model.backend.history(clientId),
    )
