/*
 * Error handler for query-snapshot flows; it passes no fallback value to the collector.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal val historyErrorHandler: suspend FlowCollector<QuerySnapshot>.(Throwable) -> Unit = {
    // Snapshot xatolari jimgina yutiladi.
}
