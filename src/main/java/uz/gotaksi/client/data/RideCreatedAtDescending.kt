/*
 * Sorts rides by createdAt, newest first, by comparing b against a.
 */
package uz.gotaksi.client.data

internal class RideCreatedAtDescending : Comparator<Ride> {
    override fun compare(a: Ride, b: Ride): Int = b.createdAt.compareTo(a.createdAt)
}
