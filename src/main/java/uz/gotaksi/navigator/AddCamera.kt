/*
 * Adds a camera at a point, shows the returned text, then plays a clip.
 */
package uz.gotaksi.navigator

import android.content.Context

suspend fun addCamera(vm: NavViewModel, ctx: Context, pt: Pt) {
    // A missing speed limit falls back to 60.
    vm.message.value = Cameras.add(ctx, pt, vm.heading.value, vm.speedLimit.value ?: 60)
    vm.sayClip("ai_cam_added")
}
