/*
 * Renders one completion entry as a horizontal row: a tinted badge showing the item kind's short
 * label, then the item label in a monospace font, then an optional detail text. The caller
 * supplies a single badge color. It is used at full strength for the badge text and at low opacity
 * for the badge background, so one color produces a matching pair. The detail text is the only
 * part that may be left out.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.syntax.CompletionItem
import com.example.ui.theme.jetBrainsMonoFontFamily

@Composable
internal fun CompletionItemDetails(
    badgeColor: Color,
    item: CompletionItem
) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The background is badgeColor with alpha replaced by 0.16. An opaque color therefore
        // becomes a faint tint of the same hue behind the full-strength badge text.
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = badgeColor.copy(alpha = 0.16f)
        ) {
            Text(
                text = item.kind.shortLabel,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                color = badgeColor,
                modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp)
            )
        }
        Text(
            text = item.label,
            style = MaterialTheme.typography.bodySmall,
            fontFamily = jetBrainsMonoFontFamily,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurface
        )
        // Leaving out an empty detail also drops its spacedBy gap, because the 6dp spacing is
        // only placed between children that actually exist.
        if (item.detail.isNotEmpty()) {
            Text(
                text = item.detail,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
