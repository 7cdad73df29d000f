/*
 * Used in onStart so Session.Loading reaches collectors before any profile value.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.FlowCollector

/** Emits the Loading state into a session flow collector. */
internal class SessionLoading {
    suspend fun emitTo(collector: FlowCollector<Session>) {
        collector.emit(Session.Loading)
    }
}
