/*
 * Turns list lookups into index-only lambdas: one passes the index and its item to a key function,
 * the other always yields null.
 */
package uz.gotaksi.navigator

private class HomeSheetItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}

/** contentType default'i (null). */
internal class HomeSheetItemPlaceholder(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Reading items[i] first makes an out-of-range i throw instead of returning null.
     */
    override fun invoke(i: Int): Any? { items[i]; return null }
}
