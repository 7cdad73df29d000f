/*
 * Handles picking a search result, then calls onClose.
 */
package uz.gotaksi.navigator

internal class PickRowAction(
    private val onPick: ((String, Pt) -> Unit)?,
    private val name: String,
    private val p: Pt,
    private val onClose: () -> Unit,
    private val vm: NavViewModel
) : () -> Unit {
    override fun invoke() {
        // invoke returns Unit, which is non-null, so setDestination runs only when onPick is null.
        onPick?.invoke(name, p) ?: vm.setDestination(name, p)
        onClose()
    }
}
