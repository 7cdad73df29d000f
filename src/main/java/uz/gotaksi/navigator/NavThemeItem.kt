/*
 * Renders one row of a lazy list of navigator themes, picked by index from the items list held by
 * the class. The theme's own palette, resolved with navNight(), paints a small preview swatch and
 * sets the label's font. The surrounding app palette in colors styles the row itself. The row is
 * highlighted when its theme equals current, and a tap passes that theme to onPick.
 */
package uz.gotaksi.navigator

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A theme choice row: preview swatch · name · description · check when selected. */
class NavThemeItem(
    private val items: List<NavTheme>,
    private val current: NavTheme,
    private val colors: Ui,
    private val onPick: (NavTheme) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, since List indexing throws otherwise.
        val t = items[index]
        val themeColors = t.resolve(navNight())
        // Themes are compared by equality, so exactly one row shows as selected when current is
        // among items.
        val selected = t == current
        val sel = colors.accent
        // A selected row uses the accent color at 14% opacity, so the background is tinted rather
        // than filled solid.
        val row = if (selected) sel.copy(alpha = 0.14f) else colors.bg2
        val border = if (selected) sel else colors.line
        val thickness = if (selected) 2.dp else 1.dp

        // The click lambda is remembered, keyed on the callback and the theme's ordinal, so it is
        // rebuilt only when either one changes.
        val onPickTheme = remember(onPick, t.ordinal) { ThemePickAction(onPick, t) }
        val shape = RoundedCornerShape(16.dp)
        // The modifier order matters: clip comes before background so the fill follows the rounded
        // shape, and clickable comes before padding so the padded area also responds to taps.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(shape).background(row)
                .border(thickness, border, shape)
                .clickable(onClick = onPickTheme)
                .padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Preview swatch drawn in the theme's own colors.
            Box(
                Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brush.linearGradient(listOf(themeColors.skyTop, themeColors.bg2))),
            ) {
                Box(
                    Modifier.align(Alignment.TopCenter).padding(top = 8.dp)
                        .size(36.dp, 10.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Brush.horizontalGradient(listOf(themeColors.accent, themeColors.accent2))),
                )
                // route is a string that Android's parseColor must accept, or it throws
                // IllegalArgumentException.
                Box(
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp)
                        .size(8.dp, 22.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(android.graphics.Color.parseColor(themeColors.route))),
                )
            }
            Spacer(Modifier.width(12.dp))
            // The weight lets the text column take the remaining width, which pushes the check
            // icon to the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    t.label, color = colors.ink, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold, fontFamily = themeColors.font,
                )
                Text(t.desc, color = colors.muted, fontSize = 12.sp)
            }
            // The icon is drawn only when the row is selected and uses the accent tint.
            if (selected) Icon(Icons.Filled.CheckCircle, contentDescription = "Tanlangan", tint = sel)
        }
    }
}
