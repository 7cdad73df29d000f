/*
 * Content-type function that returns null for every item it is given.
 */
package uz.gotaksi.navigator

object NoRecentItemType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
