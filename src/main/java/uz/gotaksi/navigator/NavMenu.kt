/*
 * Draws one clickable menu tile: an icon in a circle, a one-line label and an optional second
 * line, all inside a rounded gradient card. The nullable `on` chooses the mode. A Boolean makes it
 * a toggle tile that shows one of two fixed state strings. Null makes it a plain tile that shows
 * `sub`. Action draws one full-width menu row from an icon, a label and a click handler.
 */
package uz.gotaksi.navigator

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.Color

@Composable
internal fun Tile(
    icon: ImageVector,
    label: String,
    on: Boolean?,
    sub: String?,
    ui: Ui,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Only true counts as active, so false and null are both drawn with the neutral colors.
    val active = on == true
    val grad = if (active) Brush.linearGradient(
        listOf(ui.accent.copy(alpha = 0.32f), ui.accent.copy(alpha = 0.08f))
    ) else Brush.linearGradient(listOf(ui.bg, ui.bg2))
    // The clip comes before the background and the click, so the gradient and the ripple follow
    // the 20dp corners. The padding comes after the click, so taps on the padding still count.
    Column(modifier = modifier.height(104.dp)
        .clip(RoundedCornerShape(20.dp))
        .background(grad)
        .border(1.dp, if (active) ui.accent.copy(alpha = 0.6f) else ui.line, RoundedCornerShape(20.dp))
        .clickable(onClick = onClick)
        .padding(10.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(40.dp).clip(CircleShape)
            .background(if (active) ui.accent else ui.bg2),
            contentAlignment = Alignment.Center) {
            // The content description is null because the label text below already names the tile.
            Icon(icon, null, Modifier.size(22.dp), tint = if (active) ui.onAccent else ui.ink)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            label, color = ui.ink, fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Toggle tiles show their state; plain tiles show the optional sub line
        val txt = when (on) { true -> "Yoqiq"; false -> "Öçiq"; null -> sub }
        // A plain tile with a null `sub` gets no second line, leaving only the icon and the label.
        if (txt != null) {
            // The accent color marks only an active toggle. An inactive toggle and a plain tile's
            // `sub` both use `muted`.
            Text(
                txt, color = if (active) ui.accent else ui.muted,
                fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Full-width menu row with an icon and a label; a danger row is tinted red,
// a gold row sits on the accent gradient.
@Composable
internal fun Action(icon: ImageVector, text: String, ui: Ui, gold: Boolean = false,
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
