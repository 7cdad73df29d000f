/*
 * Content-type lambda that ignores its item and always returns null.
 */
package uz.gotaksi.client.ui

internal object SearchNullContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
