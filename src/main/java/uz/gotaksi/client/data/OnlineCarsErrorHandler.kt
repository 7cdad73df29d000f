/*
 * Matches the catch operator's (collector, error) shape with an empty body, so errors are dropped
 * and nothing is emitted.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

/** `catch` ishlovchisi: oqim xatolari e'tiborsiz qoldiriladi. */
internal object OnlineCarsErrorHandler {
    suspend operator fun invoke(collector: FlowCollector<QuerySnapshot>, e: Throwable) {}
}
