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
    val container = RoundedCornerShape(12.dp)
    val surfaceColor = MaterialTheme.colorScheme.surface
    // Clipping before clickable keeps the ripple inside the 12 dp rounded shape, and no
    // outline is drawn.
    val modifier = Modifier.clip(container)
    Surface(
        modifier = modifier.clickable(onClick = onClick).testTag("quick_symbol_${symbol.label}"),
        shape = container,
        color = surfaceColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = null,
        content = { QuickSymbolLabel(symbol) },
    )
}
