/*
 * Turns a list index into a key by passing items[i] to key.
 */
package uz.gotaksi.navigator

class ThemeItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<NavTheme>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
