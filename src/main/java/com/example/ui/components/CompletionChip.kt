/*
 * Renders one chip of the completion strip: it picks an accent colour by the item's kind and draws
 * a rounded, outlined, clickable surface holding CompletionItemDetails. A tap runs the onClick the
 * editor built for that item.
 */
package com.example.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.syntax.CompletionItem
import com.example.syntax.CompletionKind
import com.example.ui.theme.SyntaxPalette

/**
 * This when is an expression with no else, so a new kind must get a colour here before it
 * compiles.
 */
internal fun CompletionKind.accentColor(palette: SyntaxPalette): Color = when (this) {
    CompletionKind.SNIPPET -> palette.annotation
    CompletionKind.FUNCTION -> palette.function
    CompletionKind.SYMBOL -> palette.string
    CompletionKind.TYPE -> palette.type
    CompletionKind.CONSTANT -> palette.constant
    CompletionKind.KEYWORD -> palette.keyword
    CompletionKind.TAG -> palette.tag
}

@Composable
internal fun CompletionChip(
    item: CompletionItem,
    accent: Color,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // Clip comes before clickable so the ripple stays inside the rounded shape; the outline is
    // drawn here, which is why the Surface gets border = null.
    Surface(
        modifier = Modifier
            .clip(shape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
            .clickable(onClick = onClick)
            .testTag("completion_item_${item.label}"),
        shape = shape,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = null,
    ) {
        CompletionItemDetails(
            badgeColor = accent,
            item = item,
        )
    }
}
