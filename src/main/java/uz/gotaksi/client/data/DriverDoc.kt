/*
 * Serializable driver record; every field has a default, rating starting at 5.0.
 */
package uz.gotaksi.client.data

import kotlinx.serialization.Serializable

@Serializable
data class DriverDoc(
    val name: String = "",
    val phone: String = "",
    val car: String = "",
    val plate: String = "",
    val rating: Double = 5.0,
)
