/*
 * Error handler for document-snapshot flows that ignores the throwable and emits nothing.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal val companyCardErrorHandler: suspend FlowCollector<DocumentSnapshot>.(Throwable) -> Unit = {}
