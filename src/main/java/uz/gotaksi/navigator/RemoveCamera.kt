/*
 * Removes the given camera, then posts a confirmation message.
 */
package uz.gotaksi.navigator

import android.content.Context

private suspend fun removeCamera(ctx: Context, cam: Cameras.Cam, vm: NavViewModel) {
    Cameras.remove(ctx, cam); vm.message.value = "Kamera olib taşlandi"
}
