/*
 * An error handler with an empty body: the error is dropped and nothing is emitted to the
 * collector.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

/** "Faol safar" oqimidagi xato e’tiborsiz qoldiriladi. */
internal class ActiveRideCatch {
    suspend operator fun invoke(collector: FlowCollector<QuerySnapshot>, e: Throwable) { }
}
