/*
 * Zero-argument callback that sets the view model's destination from a stored place's name and at.
 */
package uz.gotaksi.navigator

/** Tanlangan joyni yo'nalish sifatida o'rnatadi. */
internal class SetDestinationAction(
    private val vm: NavViewModel,
    private val r: NavPlaces.Place,
) : () -> Unit {
    override fun invoke() {
        vm.setDestination(r.name, r.at)
    }
}
