/*
 * Content-type function that returns null for every item it is given.
 */
package uz.gotaksi.navigator

object NoRecentItemType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
