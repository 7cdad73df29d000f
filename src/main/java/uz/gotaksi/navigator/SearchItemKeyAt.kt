/*
 * Turns a list index into a key by passing items[i] to key.
 */
package uz.gotaksi.navigator

class SearchItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Pair<String, Pt>>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
