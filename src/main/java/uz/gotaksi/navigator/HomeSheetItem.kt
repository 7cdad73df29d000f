/*
 * Draws one place card for a lazy list: the caller invokes an instance with an item index, the
 * card reads that place from items, and tapping it makes the place the navigation destination.
 * While meState holds the user's position, the card also shows a time label and a distance to the
 * place; both disappear when the position is null.
 */
package uz.gotaksi.navigator

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** HomeSheet ro'yxatidagi joy kartochkasi. */
class HomeSheetItem(
    private val items: List<NavPlaces.Place>,
    private val ui: Ui,
    private val vm: NavViewModel,
    private val meState: State<Pt?>,
) {
    /**
     * Invoked like a function with the list index, so i must be a valid index into items or
     * items[i] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        // The value passed to enterUp grows by 90 per index, so card 0 gets 350 and card 2 gets
        // 530, staggering the cards. clickable comes after clip so the ripple follows the rounded
        // shape. It comes before padding so the padded area is also tappable.
        Column(
            modifier = Modifier.width(132.dp).enterUp(i * 90 + 350)
                .clip(RoundedCornerShape(16.dp))
                .background(ui.bg2)
                .border(1.dp, ui.line, RoundedCornerShape(16.dp))
                .clickable(onClick = SetDestinationAction(vm, p))
                .padding(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(26.dp).clip(CircleShape)
                        .background(ui.accent.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Filled.History, null, Modifier.size(15.dp), tint = ui.accent) }
                Spacer(Modifier.weight(1f))
                // meState.value is read during composition, so the card recomposes when the
                // position appears or is lost.
                if (meState.value != null)
                    Text(homeSheetMins(meState, p.at), color = ui.accent,
                        fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(6.dp))
            // The fixed 32dp height matches two 16sp lines at default font scale, keeping cards
            // the same height for short and long names.
            Text(p.name, color = ui.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 16.sp,
                modifier = Modifier.height(32.dp))
            meState.value?.let { me ->
                Text(km(Geo.dist(me, p.at)), color = ui.muted, fontSize = 11.sp)
            }
        }
    }
}
