/*
 * Streams the payment cards for a phone number from the backend, or one empty list when no phone
 * is known.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun cardsFlatMap(
    collector: FlowCollector<List<uz.gotaksi.client.data.ClientCard>>,
    phone: String?,
    model: ClientViewModel,
): Unit =
    collector.emitAll(
        if (phone == null) flowOf(emptyList<uz.gotaksi.client.data.ClientCard>()) else model.backend.cards(phone),
    )
