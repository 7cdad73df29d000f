/*
 * Returns null for any argument, whatever it is given.
 */
package uz.gotaksi.navigator

object ThemeItemNoType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
