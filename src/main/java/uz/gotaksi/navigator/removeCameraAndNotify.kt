/*
 * Removes the given camera through Cameras, then shows a confirmation message through the view
 * model.
 */
package uz.gotaksi.navigator

import android.content.Context

/** Kamerani olib tashlaydi va foydalanuvchiga xabar ko'rsatadi. */
suspend fun removeCameraAndNotify(context: Context, cam: Cameras.Cam, vm: NavViewModel) {
    Cameras.remove(context, cam)
    vm.message.value = "Kamera olib taşlandi"
}
