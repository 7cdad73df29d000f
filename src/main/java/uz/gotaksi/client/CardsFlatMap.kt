/*
 * Streams the signed-in user's payment cards from the backend, or one empty list when no one is
 * signed in.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun cardsFlatMap(
    collector: FlowCollector<List<uz.gotaksi.client.data.ClientCard>>,
    uid: String?,
    model: ClientViewModel,
): Unit =
    collector.emitAll(
        if (uid == null) flowOf(emptyList<uz.gotaksi.client.data.ClientCard>()) else model.backend.cards(uid),
    )
