/*
 * Defines four reusable icon composables: dismiss, completion suggestions, undo and redo. Each one
 * is stored as a value rather than a function, so the lambda is created once and can be passed to
 * any slot that takes a composable `() -> Unit`.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * At 16dp with the muted onSurfaceVariant tint, this is smaller and quieter than the other icons,
 * and the theme colour is read at composition time.
 */
internal val dismissSuggestionsIcon: @Composable (() -> Unit) = {
    Icon(
        Icons.Rounded.Close,
        contentDescription = "Dismiss suggestions",
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The primary tint makes the suggestions icon stand out from the untinted undo and redo icons.
 */
internal val completionSuggestionsIcon: @Composable (() -> Unit) = {
    Icon(
        Icons.Outlined.AutoAwesome,
        contentDescription = "Code completion suggestions",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
}

/**
 * AutoMirrored icons flip in right-to-left layouts, and with no tint given, Icon falls back to the
 * surrounding content colour.
 */
internal val undoIcon: @Composable (() -> Unit) = {
    Icon(
        Icons.AutoMirrored.Rounded.Undo,
        contentDescription = "Undo",
        modifier = Modifier.size(18.dp),
    )
}

internal val redoIcon: @Composable (() -> Unit) = {
    Icon(
        Icons.AutoMirrored.Rounded.Redo,
        contentDescription = "Redo",
        modifier = Modifier.size(18.dp),
    )
}
