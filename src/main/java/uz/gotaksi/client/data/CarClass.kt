/*
 * Five fixed vehicle classes; ordinals follow declaration order, so reordering entries changes
 * ordinal() and values() order.
 */
package uz.gotaksi.client.data

/** Vehicle classes with a display title and note. */
enum class CarClass(val title: String, val note: String) {
    ECONOM("Ekonom", "Qulay narx"),
    COMFORT("Komfort", "Keng salon"),
    BUSINESS("Biznes", "Premium avtomobil"),
    CARGO("Yukxona", "Yuk tashish"),
    DELIVERY("Dostavka", "Yetkazib berish"),
}
