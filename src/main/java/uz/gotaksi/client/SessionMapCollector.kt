/*
 * Maps each profile emission to exactly one Session and forwards it downstream, which lets
 * SessionMapFlow wrap an upstream collection.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.FlowCollector
import uz.gotaksi.client.data.ClientProfile

/**
 * Collects a [ClientProfile]-or-null flow into a [Session] flow collector, mapping
 * "no profile or blank name" → [Session.NeedName], else Ready.
 */
class SessionMapCollector(
    private val downstream: FlowCollector<Session>,
) : FlowCollector<ClientProfile?> {
    override suspend fun emit(value: ClientProfile?) {
        val next = when {
            // A whitespace-only name counts as missing, so "  " yields NeedName.
            value == null || value.name.isBlank() -> Session.NeedName
            else -> Session.Ready(value)
        }
        downstream.emit(next)
    }
}
