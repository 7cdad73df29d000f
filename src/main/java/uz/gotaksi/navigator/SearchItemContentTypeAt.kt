/*
 * Turns a list index into a content type by passing items[i] to contentType.
 */
package uz.gotaksi.navigator

class SearchItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Pair<String, Pt>>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
