/*
 * Renders one quick-symbol chip of the accessory bar: it wraps QuickSymbolLabel in a rounded,
 * clickable surface, and a tap runs the onClick the editor built for that symbol.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun QuickSymbolChip(
    symbol: QuickSymbol,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // Clipping before clickable keeps the ripple inside the 12 dp rounded shape, and no
    // outline is drawn.
    Surface(
        modifier = Modifier.clip(shape).clickable(onClick = onClick).testTag("quick_symbol_${symbol.label}"),
        shape = shape,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = null,
        content = { QuickSymbolLabel(symbol) },
    )
}
