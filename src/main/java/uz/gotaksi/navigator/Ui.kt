package uz.gotaksi.navigator

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/** UI ranglari, shrift va bezak. */
data class Ui(
    val bg: Color, val bg2: Color, val line: Color, val ink: Color, val muted: Color,
    val skyTop: Color, val skyBot: Color,
    val accent: Color = Color(0xFF00D66B),
    val accent2: Color = Color(0xFF00B85A),
    val onAccent: Color = Color(0xFF06140D),   // primary tugma matni
    val brand: Color = Color(0xFF00B85A),
    val dark: Boolean = false,
    val route: String = "#22C55E",             // xarita yo'l-chiziq rangi (#RRGGBB)
    val routeGlow: String = "#00D66B",
    val font: FontFamily = FontFamily.Default, // asosiy UI shrift oilasi
    val deco: Deco = Deco.NONE,
)
