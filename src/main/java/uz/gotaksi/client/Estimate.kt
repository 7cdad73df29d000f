/*
 * Immutable value holding a trip's distance, duration and price estimate.
 */
package uz.gotaksi.client

data class Estimate(val km: Double, val minutes: Int, val price: Long)
