/*
 * Renders one row of a completion list: it reads the item at the index, picks an accent colour by
 * the item's kind, and draws a rounded, outlined, clickable surface holding CompletionItemDetails.
 * A tap runs a remembered CompletionItemClick built from the apply callback and the item.
 */
package com.example.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.syntax.CompletionItem
import com.example.syntax.CompletionKind
import com.example.ui.theme.SyntaxPalette

internal class CompletionItemContent(
    private val items: List<CompletionItem>,
    private val palette: SyntaxPalette,
    private val onApplyCompletion: (CompletionItem) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items or List.get throws, so the lazy list's count has to
        // match items.size.
        val item = items[index]
        // This when is an expression with no else, so a new kind must get a colour here before it
        // compiles.
        val accentColor = when (item.kind) {
            CompletionKind.SNIPPET -> palette.annotation
            CompletionKind.FUNCTION -> palette.function
            CompletionKind.SYMBOL -> palette.string
            CompletionKind.TYPE -> palette.type
            CompletionKind.CONSTANT -> palette.constant
            CompletionKind.KEYWORD -> palette.keyword
            CompletionKind.TAG -> palette.tag
        }
        val container = RoundedCornerShape(12.dp)
        val surfaceColor = MaterialTheme.colorScheme.surface
        // Clip comes before clickable so the ripple stays inside the rounded shape; the outline is
        // drawn here, which is why the Surface gets border = null.
        val surfaceModifier = Modifier
            .clip(container)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, container)
        // One handler is kept while both keys stay equal, so clickable sees the same action across
        // recompositions.
        val onApplyCompletionAction = remember(onApplyCompletion, item) {
            CompletionItemClick(onApplyCompletion, item)
        }
        Surface(
            modifier = surfaceModifier
                .clickable(onClick = onApplyCompletionAction)
                .testTag("completion_item_${item.label}"),
            shape = container,
            color = surfaceColor,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = null,
        ) {
            CompletionItemDetails(
                accentColor = accentColor,
                item = item,
            )
        }
    }
}
