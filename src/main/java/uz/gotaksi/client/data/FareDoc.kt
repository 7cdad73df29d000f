/*
 * Serializable fare record whose total stays null when the data has none.
 */
package uz.gotaksi.client.data

import kotlinx.serialization.Serializable

@Serializable data class FareDoc(val total: Double? = null)
