/*
 * Plain driver data with the same fields and defaults as DriverDoc.
 */
package uz.gotaksi.client.data

data class DriverInfo(
    val name: String = "",
    val phone: String = "",
    val car: String = "",
    val plate: String = "",
    val rating: Double = 5.0,
)
