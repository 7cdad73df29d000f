/*
 * Shared color constants grouped in the Go object: bar background and text tones, an accent with
 * its ink, and status hues.
 */
package uz.gotaksi.client.ui

import androidx.compose.ui.graphics.Color

object Go {
    val Bar = Color(0xFF111214); val BarInk = Color(0xFFF4F4F1); val BarMuted = Color(0xFF8E939B)
    val BarBtn = Color(0xFF2A2C30)
    val accent = Color(0xFFFFC21A); val accentInk = Color(0xFF1D1600)
    val Green = Color(0xFF1DB352); val red = Color(0xFFE5484D); val blue = Color(0xFF2F8CFF)
    val Violet = Color(0xFF7A2CF0)
}
