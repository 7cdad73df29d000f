/*
 * Draws one search result in a lazy list: index i selects a label and point from items, shown as a
 * place icon, the label cut to two lines with an ellipsis, and the distance from vm.me to the
 * point formatted by km. Tapping runs a PickRowAction built from onPick, the label, the point,
 * onClose and vm; ui supplies all colours.
 */
package uz.gotaksi.navigator

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SearchItemContent(
    private val items: List<Pair<String, Pt>>,
    private val onPick: (String, Pt) -> Unit,
    private val vm: NavViewModel,
    private val onClose: () -> Unit,
    private val ui: Ui
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val (s, pt) = items[i]
        // remember: har gal yangi lambda ob'ekti yaratilmasin
        val click = remember(onPick, vm, s, pt, onClose) {
            PickRowAction(onPick, s, pt, onClose, vm)
        }

        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = click)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Place, contentDescription = null, tint = ui.brand)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text the width left after the icon and spacer.
            Column(Modifier.weight(1f)) {
                Text(s, fontSize = 16.sp, color = ui.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The distance line is left out while vm.me is null.
                vm.me.value?.let { Text(km(Geo.dist(it, pt)), fontSize = 13.sp, color = ui.muted) }
            }
        }
        HorizontalDivider(color = ui.line)
    }
}
