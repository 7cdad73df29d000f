/*
 * Turns each document snapshot into an optional card pair and passes it downstream. The cardNumber
 * field is reduced to its digits. A document gives digits to cardHolder only when cardTo is
 * COMPANY and exactly 16 digits remain; every other document gives null.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class CompanyCardMapCollector(
    private val collector: FlowCollector<Pair<String, String>?>,
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        val raw = value.str("cardNumber").orEmpty()
        // Spaces and dashes are dropped, so "1234 5678 1234 5678" becomes 16 digits and qualifies.
        val digits = buildString {
            raw.forEach { ch ->
                if (ch.isDigit()) append(ch)
            }
        }
        val out: Pair<String, String>? =
            if (value.str("cardTo") == "COMPANY" && digits.length == 16) {
                // A missing cardHolder becomes an empty string rather than null.
                digits to (value.str("cardHolder").orEmpty())
            } else {
                null
            }
        // Null is also emitted for documents that do not qualify, so each source snapshot yields
        // exactly one item.
        collector.emit(out)
    }
}
