/*
 * Shops.add returns null on success or error text otherwise; the message shows that text or a
 * success note.
 */
package uz.gotaksi.navigator

import androidx.compose.runtime.MutableState

/** Do'konni xaritaga qo'shadi; xato bo'lsa uning matnini ko'rsatadi. */
suspend fun addShop(
    name: String, cat: String, phone: String, at: Pt, vm: NavViewModel,
    addingShop: MutableState<Boolean>,
) {
    val added = Shops.add(name, cat, phone, at)
    vm.message.value = added ?: "Dökoningiz xaritaga qöşildi — hamma köradi"
    // Muvaffaqiyatli qo'shilsa, qo'shish rejimi yopiladi.
    if (added == null) addingShop.value = false
}
