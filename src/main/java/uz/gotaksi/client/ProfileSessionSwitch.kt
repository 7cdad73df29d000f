/*
 * Picks the Session stream for a uid and forwards all of it into the supplied collector,
 * suspending until that stream ends.
 */
package uz.gotaksi.client

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart

/**
 * Given the signed-in uid (nullable), emits a [Session] flow into the collector. Signed
 * out → [Session.SignedOut]; signed in → Loading first (emitted immediately) then the
 * mapped profile flow.
 */
class ProfileSessionSwitch(
    private val viewModel: ClientViewModel,
) {
    suspend fun invoke(collector: FlowCollector<Session>, uid: String?) {
        if (uid == null) {
            // When signed out, this emits a single SignedOut and returns at once.
            collector.emitAll(flowOf(Session.SignedOut))
            return
        }
        val session = SessionMapFlow(viewModel.backend.profile(uid))
            .onStart { SessionLoading().emitTo(this) }
        collector.emitAll(session)
    }
}
