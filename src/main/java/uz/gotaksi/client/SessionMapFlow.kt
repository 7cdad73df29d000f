/*
 * Implements Flow directly, so each collect starts a fresh upstream collection through a new
 * SessionMapCollector and maps lazily for each collector.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uz.gotaksi.client.data.ClientProfile

/**
 * Upstream profile flow → session flow. A cold [Flow] of [ClientProfile] (nullable) mapped
 * into a [Session] flow.
 */
class SessionMapFlow(
    private val upstream: Flow<ClientProfile?>,
) : Flow<Session> {
    override suspend fun collect(collector: FlowCollector<Session>) {
        // This suspends until upstream completes or is cancelled.
        upstream.collect(SessionMapCollector(collector))
    }
}
