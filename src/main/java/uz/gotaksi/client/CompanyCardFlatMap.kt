/*
 * Emits a single null when there is no driver id, otherwise forwards every value of the backend's
 * company card flow.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun companyCardFlatMap(
    collector: FlowCollector<Pair<String, String>?>,
    driverId: String?,
    model: ClientViewModel,
): Unit =
    collector.emitAll(
        if (driverId == null) flowOf(null) else model.backend.companyCard(),
    )
