package uz.gotaksi.client.data

/** A driver positioned on the map. [at] is the last-update timestamp;
 *  [heading] is the travel direction in degrees. */
data class CarSpot(val id: String, val lat: Double, val lng: Double,
                   val busy: Boolean = false, val at: Long = 0L,
                   val heading: Float = 0f)
