/*
 * Maps a list index to the key computed for that item; an index outside the list throws.
 */
package uz.gotaksi.navigator

class RecentItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
