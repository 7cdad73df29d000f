/*
 * Converts each profile document snapshot into a ClientProfile, or null when the document does not
 * exist, and emits it downstream.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

/** Tolerant: maydon bo'lmasa standart qiymat olinadi; hujjat yo'q bo'lsa null. */
internal class ProfileCollector(
    private val collector: FlowCollector<ClientProfile?>,
    private val uid: String,
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        // The uid comes from the constructor, not the snapshot; a missing name or phone becomes an
        // empty string and a missing bonus 0.
        collector.emit(
            if (!value.exists) null
            else ClientProfile(
                uid = uid,
                name = value.str("name") ?: "",
                phone = value.str("phone") ?: "",
                bonus = value.long("bonus") ?: 0L,
            )
        )
    }
}
