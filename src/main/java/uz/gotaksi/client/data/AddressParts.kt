package uz.gotaksi.client.data

/** Address components, each optional. */
data class AddressParts(
    val thoroughfare: String? = null,
    val subThoroughfare: String? = null,
    val subLocality: String? = null,
    val locality: String? = null,
    val line: String? = null,
)
