/*
 * Supplies an error handler for query-snapshot flows that ignores every throwable and emits
 * nothing.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal val cardsErrorHandler: suspend FlowCollector<QuerySnapshot>.(Throwable) -> Unit = {}
