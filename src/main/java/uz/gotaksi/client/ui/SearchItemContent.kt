/*
 * Renders one row of a lazy search-results list: it looks up the place by index, shows a pin icon
 * beside its address, and reports taps through the pick callback. The destination flag only
 * changes the icon's tint, and the list and callback stay fixed from construction.
 */
package uz.gotaksi.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.gotaksi.client.data.Place

internal class SearchItemContent(
    private val items: List<Place>,
    private val onPick: (Place) -> Unit,
    private val destination: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, or this lookup throws.
        val place = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onPick(place) }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.LocationOn,
                contentDescription = null,
                tint = if (destination) Go.blue else Go.red,
            )
            Spacer(Modifier.width(12.dp))
            Text(place.address, fontSize = 16.sp)
        }
        // The divider is emitted after the Row, so it sits beneath every item, the last one
        // included.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
