/*
 * Draws one recent place as a rounded, shadowed chip inside a lazy list; tapping it sets that
 * place as the destination. The item is read by index from the captured list. Its name is shown on
 * one line, and an estimated travel time from Geo.dist is appended only while the position state
 * holds a point. Because me.value is read during composition, the chip recomposes when the
 * position changes.
 */
package uz.gotaksi.navigator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the list, the colours, the view model and the position state that each per-index item call
 * needs.
 */
internal class RecentChipContent(
    private val items: List<NavPlaces.Place>,
    private val ui: Ui,
    private val vm: NavViewModel,
    private val me: State<Pt?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or this throws.
        val place = items[i]
        // Width is capped at 280dp. The shadow is applied before the clip so it is not cut off by
        // the rounded shape. Padding comes after clickable, so the whole padded area responds to
        // taps.
        Row(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .shadow(4.dp, RoundedCornerShape(18.dp))
                .clip(RoundedCornerShape(18.dp))
                .background(ui.bg)
                .clickable(onClick = SetDestinationAction(vm, place))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With fill = false, the name takes only the width it needs, but it can still shrink
            // and ellipsize to leave room for the time text.
            Text(place.name, color = ui.ink, fontSize = 15.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false))
            // For example, a distance of 2000 gives 2000 / 450 = 4.44, which truncates to 4. A
            // distance of 300 gives 0, which is raised to 1.
            me.value?.let { from ->
                // Rough travel time in minutes, at least one
                val min = (Geo.dist(from, place.at) / 450.0).toInt().coerceAtLeast(1)
                Spacer(Modifier.width(12.dp))
                Text("$min daq", color = Color(0xFFE0A100),
                    fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
