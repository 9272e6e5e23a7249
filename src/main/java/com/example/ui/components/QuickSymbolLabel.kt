/*
 * Draws a quick symbol's label as padded labelMedium text in the onSurface color; each call
 * renders exactly the label of the symbol it is given.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun QuickSymbolLabel(sym: QuickSymbol) {
    Text(
        text = sym.label,
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
    )
}
