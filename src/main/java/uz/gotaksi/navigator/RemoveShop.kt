/*
 * Deletes a shop by id; only when removal succeeds does it post a message and clear the selected
 * point.
 */
package uz.gotaksi.navigator

import androidx.compose.runtime.MutableState

suspend fun removeShop(id: String, vm: NavViewModel, selPoi: MutableState<Poi?>) {
    if (Shops.remove(id)) { vm.message.value = "Dökon öçirildi"; selPoi.value = null }
}
