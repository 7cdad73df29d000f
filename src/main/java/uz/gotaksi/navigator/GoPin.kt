/*
 * Immutable marker data: an id, a point, a bitmap, optional extra bitmaps and drawing flags with
 * defaults.
 */
package uz.gotaksi.navigator

import android.graphics.Bitmap

data class GoPin(
    val id: String,
    val at: Pt,
    val image: Bitmap,
    val rotation: Float = 0f,
    val anchorX: Float = 0.5f,
    val bottom: Boolean = false,
    val upright: Boolean = false,
    val frames: List<Bitmap>? = null,
    val inFit: Boolean = true,
)
