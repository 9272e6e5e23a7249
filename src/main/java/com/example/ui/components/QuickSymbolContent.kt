/*
 * Renders one quick-symbol chip in a lazy list. It takes the symbol at the index and wraps
 * QuickSymbolLabel in a rounded, clickable surface. A tap runs a remembered QuickSymbolInsert
 * built from the insert callback and that symbol.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class QuickSymbolContent(
    private val items: List<QuickSymbol>,
    private val onInsertSnippet: (String, Int) -> Unit,
) : @Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val symbol = items[index]
        val container = RoundedCornerShape(12.dp)
        val surfaceColor = MaterialTheme.colorScheme.surface
        // Clipping before clickable keeps the ripple inside the 12 dp rounded shape, and no
        // outline is drawn.
        val modifier = Modifier.clip(container)
        // The action is rebuilt only when the callback or the symbol changes.
        val insertAction = remember(onInsertSnippet, symbol) {
            QuickSymbolInsert(onInsertSnippet, symbol)
        }
        Surface(
            modifier = modifier.clickable(onClick = insertAction),
            shape = container,
            color = surfaceColor,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = null,
            content = { QuickSymbolLabel(symbol) },
        )
    }
}
