/*
 * Draws one tappable menu row from a caller-supplied icon, label and click handler. The flags
 * choose the content color and the fill, and all colors except the fixed red come from the passed
 * Ui palette.
 */
package uz.gotaksi.navigator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Full-width menu row with an icon and a label; a danger row is tinted red,
// a gold row sits on the accent gradient.
@Composable
private fun Action(icon: ImageVector, text: String, ui: Ui, gold: Boolean = false,
                   danger: Boolean = false, onClick: () -> Unit) {
    // The danger flag is checked first, so a row given both flags gets red content on the gold
    // gradient.
    val content = when {
        danger -> Color(0xFFFF6B66)
        gold -> ui.onAccent
        else -> ui.ink
    }
    val shape = RoundedCornerShape(14.dp)
    // The plain fill is a two-stop gradient of one color, so both branches give a Brush for the
    // single background call.
    val actionFill = if (gold) Brush.linearGradient(listOf(ui.accent2, ui.accent))
    else Brush.linearGradient(listOf(ui.bg2, ui.bg2))
    // Clip comes before background and clickable, so the fill and touch feedback stay inside the
    // rounded corners, and the padding lies inside the tappable area.
    Row(
        Modifier.fillMaxWidth().clip(shape).background(actionFill).clickable { onClick() }
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        // The null description leaves the icon to screen readers as decoration, with the label
        // carrying the meaning.
        Icon(icon, contentDescription = null, tint = content)
        Spacer(Modifier.width(12.dp))
        Text(text, color = content, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
