package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

/** Error handler for the surcharge snapshot flow: the failure is swallowed and nothing is emitted. */
internal suspend fun surchargeCatch(collector: FlowCollector<DocumentSnapshot>, e: Throwable) {}
