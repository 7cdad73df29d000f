/*
 * Converts each snapshot into SurchargeSettings and forwards it downstream, one emission per
 * snapshot, in source order.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

class SurchargeMapCollector(private val collector: FlowCollector<SurchargeSettings>) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        // Other fields default to 0 when null, so a document holding only step = -3 yields step
        // 500 and zeros elsewhere.
        val settings = SurchargeSettings(
            // A missing or non-positive step falls back to 500.
            step = value.long("step")?.takeIf { it > 0L } ?: 500L,
            extraMax = value.long("extraMax") ?: 0L,
            current = value.long("current") ?: 0L,
            updatedAt = value.long("updatedAt") ?: 0L,
        )
        collector.emit(settings)
    }
}
