/*
 * Wraps a profile document snapshot flow so that each collect subscribes to the source and emits
 * ClientProfile values through ProfileCollector, tagged with uid.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileFlow(
    private val source: Flow<DocumentSnapshot>,
    private val uid: String,
) : Flow<ClientProfile?> {
    override suspend fun collect(collector: FlowCollector<ClientProfile?>) {
        source
            .collect(ProfileCollector(collector, uid))
    }
}
