/*
 * Serializable address with coordinates, defaulting to an empty address and 0.0 for both.
 */
package uz.gotaksi.client.data

import kotlinx.serialization.Serializable

@Serializable data class PlaceDoc(val address: String = "", val lat: Double = 0.0, val lng: Double = 0.0)
