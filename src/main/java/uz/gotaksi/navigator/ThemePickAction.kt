/*
 * Binds a theme t to onPick as a no-argument click callback.
 */
package uz.gotaksi.navigator

internal class ThemePickAction(
    private val onPick: (NavTheme) -> Unit,
    private val t: NavTheme
) : () -> Unit {
    override fun invoke() {
        onPick(t)
    }
}
