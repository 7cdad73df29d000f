package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * Error handler for the ride snapshot flow: the failure is swallowed and
 * nothing is emitted, so the flow simply completes.
 */
internal suspend fun rideCatch(collector: FlowCollector<DocumentSnapshot>, e: Throwable) {}
