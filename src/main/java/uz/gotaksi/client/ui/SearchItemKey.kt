/*
 * Adapts a per-item key function to index-based lookup over a fixed list.
 */
package uz.gotaksi.client.ui

internal class SearchItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
