package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

/** Errors of the bonus settings stream are ignored. */
internal suspend fun bonusSettingsCatch(
    collector: FlowCollector<DocumentSnapshot>,
    e: Throwable
) {
}
