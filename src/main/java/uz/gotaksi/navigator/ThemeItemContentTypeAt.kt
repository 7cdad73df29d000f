/*
 * Turns a list index into a content type by passing items[i] to contentType.
 */
package uz.gotaksi.navigator

class ThemeItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<NavTheme>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
