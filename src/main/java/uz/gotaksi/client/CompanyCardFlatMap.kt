/*
 * Emits a single null when no one is signed in, otherwise forwards every value of the backend's
 * company card flow.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun companyCardFlatMap(
    collector: FlowCollector<Pair<String, String>?>,
    uid: String?,
    model: ClientViewModel,
): Unit =
    collector.emitAll(
        if (uid == null) flowOf(null) else model.backend.companyCard(),
    )
