/*
 * Maps a list index to the content type computed for that index's item.
 */
package uz.gotaksi.client.ui

internal class SearchItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
