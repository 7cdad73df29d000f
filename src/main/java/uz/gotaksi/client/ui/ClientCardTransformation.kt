/*
 * Shows a card number in four-digit groups and maps cursor positions between the raw digits and
 * the spaced text.
 */
package uz.gotaksi.client.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// Shows the card number in groups of four separated by spaces
internal object ClientCardTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val map = object : OffsetMapping {
            // Adds one for each space before the offset: 4 stays 4 and 5 becomes 6, so a cursor
            // after a group's last digit stays before the space.
            override fun originalToTransformed(offset: Int): Int =
                offset + ((offset - 1).coerceAtLeast(0) / 4)

            override fun transformedToOriginal(offset: Int): Int =
                (offset - offset / 5).coerceIn(0, raw.length)
        }
        return TransformedText(AnnotatedString(raw.chunked(4).joinToString(" ")), map)
    }
}
