/*
 * Maps a list index to the content type that the given function yields for that item.
 */
package uz.gotaksi.navigator

class RecentItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
