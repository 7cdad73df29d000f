/*
 * Describes one map marker; by default it is an 18 dp dot, centred horizontally and included in
 * fitting.
 */
package uz.gotaksi.client.ui

import uz.gotaksi.client.data.LatLng

data class MapPin(
    val at: LatLng,
    val color: Int,
    val title: String = "",
    val sizeDp: Int = 18,
    val car: Boolean = false,
    val bearing: Float = 0f,
    val figure: PinFigure? = null,
    val anchorX: Float = 0.5f,
    val inFit: Boolean = true,
    val key: String = "",
)
