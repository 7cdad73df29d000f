/*
 * Holds the text and icon content of the navigator screen's buttons and field labels as top-level
 * Compose lambdas, each built once and passed into a slot by its caller. Those with a RowScope
 * receiver fit row-shaped content slots such as a button's body, while the two plain ones fit
 * label slots. None of them hold state or depend on each other.
 */
package uz.gotaksi.navigator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val removeCameraButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Kamera y\u00f6q \u2014 olib ta\u015fla\u015f",
        color = Color(0xFFE53935),
        fontWeight = FontWeight.Bold
    )
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Bekor")
}

internal val startTripButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Y\u00f6lga \u00e7iqi\u015f",
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold
    )
}

internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "\u00d6\u00e7iri\u015f",
        color = Color(0xFFD32F2F)
    )
}

/**
 * The icon has a null contentDescription and the Text after it names the action; the 8.dp Spacer
 * keeps the two apart inside the row.
 */
internal val goButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.Navigation,
        contentDescription = null
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = "Bori\u015f",
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold
    )
}

internal val shopNameLabel: @Composable () -> Unit = {
    Text("D\u00f6kon nomi")
}

internal val phoneLabel: @Composable () -> Unit = {
    Text("Telefon (ixtiyoriy)")
}

internal val saveButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Saqla\u015f",
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold
    )
}
