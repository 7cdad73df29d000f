/*
 * Holds a saved card's display fields; title joins brand and last four digits, for example "VISA
 * •••• 1234".
 */
package uz.gotaksi.client.data

/** Saqlangan karta (raqam yo'q — faqat oxirgi 4 ta xona). */
data class ClientCard(
    val id: String,
    val last4: String,
    val brand: String,     // "Humo", "VISA", "Uzcard"…
    val holder: String,
    val expiry: String,    // "08/28"
) {
    val title: String get() = "$brand •••• $last4"
}
