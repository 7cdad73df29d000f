/*
 * Looks up a name for the point, then sets both as destination.
 */
package uz.gotaksi.navigator

/** Nuqtaning manzil nomini aniqlab, uni yo'nalish manzili qilib qo'yadi. */
suspend fun reverseDestination(vm: NavViewModel, p: Pt) {
    val name = NavRouting.reverse(p)
    vm.setDestination(name, p)
}
