/*
 * Payment methods, each with the title text shown for it.
 */
package uz.gotaksi.client.data

enum class Payment(val title: String) { CASH("Naqd"), CARD("Karta") }
