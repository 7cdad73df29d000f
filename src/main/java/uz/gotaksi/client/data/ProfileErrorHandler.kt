/*
 * Fits catch's (collector, error) signature with an empty body, so profile stream errors are
 * swallowed and nothing is emitted.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

/** `catch` ishlovchisi: oqim xatolari e'tiborsiz qoldiriladi. */
internal object ProfileErrorHandler {
    suspend operator fun invoke(collector: FlowCollector<DocumentSnapshot>, e: Throwable) {}
}
