/*
 * Orders pairs by their Long second value, largest first, and ignores the first value.
 */
package uz.gotaksi.client.data

internal class PairSecondDescending<T> : Comparator<Pair<T, Long>> {
    override fun compare(a: Pair<T, Long>, b: Pair<T, Long>): Int = b.second.compareTo(a.second)
}
