/*
 * Shows a collapsible find-and-replace panel whose contents all come from a FindReplaceState, with
 * each user action passed to a caller-supplied callback. The panel keeps no state of its own, so
 * every keystroke, toggle or click appears on screen only after the caller updates the state it
 * passes back in. The panel has three rows: search with a match counter, navigation and close;
 * replacement text with case and regex toggles; then the replace actions. Every control that acts
 * on matches is disabled while the state's match list is empty.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.viewmodel.FindReplaceState

@Composable
fun FindReplaceBar(
    state: FindReplaceState,
    onQueryChange: (String) -> Unit,
    onReplacementChange: (String) -> Unit,
    onToggleCaseSensitive: () -> Unit,
    onToggleRegex: () -> Unit,
    onPrevMatch: () -> Unit,
    onNextMatch: () -> Unit,
    onReplaceOne: () -> Unit,
    onReplaceAll: () -> Unit,
    onClose: () -> Unit
) {
    // The animated block holds both the surface and the divider below it, so the divider is shown
    // and hidden together with the panel.
    AnimatedVisibility(visible = state.isVisible) {
        Surface(
            color = MaterialTheme.colorScheme.surfaceContainer,
            tonalElevation = 2.dp
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The field shows state.query, so onQueryChange must store the new text in the
                    // state for typing to show. The weight gives this field whatever width the
                    // counter and icon buttons leave.
                    OutlinedTextField(
                        value = state.query,
                        onValueChange = onQueryChange,
                        placeholder = { Text("Find") },
                        modifier = Modifier.weight(1f).testTag("find_input"),
                        textStyle = MaterialTheme.typography.bodyMedium,
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp)
                    )
                    // Shows a position label from the match list and the query. With no matches,
                    // an empty query gives "0" and any typed query gives "0/0". Otherwise
                    // activeMatchIndex is treated as zero-based, so index 2 of 5 matches reads
                    // "3/5".
                    Text(
                        text = if (state.matches.isEmpty()) {
                            if (state.query.isEmpty()) "0" else "0/0"
                        } else {
                            "${state.activeMatchIndex + 1}/${state.matches.size}"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Previous and next are disabled when there are no matches, so their callbacks
                    // are never called with an empty match list.
                    IconButton(onClick = onPrevMatch, enabled = state.matches.isNotEmpty()) {
                        Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Prev")
                    }
                    IconButton(onClick = onNextMatch, enabled = state.matches.isNotEmpty()) {
                        Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Next")
                    }
                    // Close stays enabled in every state, so the panel can always be dismissed.
                    IconButton(onClick = onClose, modifier = Modifier.testTag("close_find_button")) {
                        Icon(Icons.Default.Close, contentDescription = "Close")
                    }
                }

                Spacer(modifier = Modifier.height(6.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Like the find field, this field shows only state.replacement and needs
                    // onReplacementChange to store the edit. An empty replacement is allowed.
                    OutlinedTextField(
                        value = state.replacement,
                        onValueChange = onReplacementChange,
                        placeholder = { Text("Replace") },
                        modifier = Modifier.weight(1f).testTag("replace_input"),
                        textStyle = MaterialTheme.typography.bodyMedium,
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp)
                    )

                    // Both chips show the caseSensitive and useRegex flags from the state, and a
                    // click calls the matching callback. The selection changes only when the
                    // caller flips the flag.
                    FilterChip(
                        selected = state.caseSensitive,
                        onClick = onToggleCaseSensitive,
                        label = { Text("Aa") }
                    )
                    FilterChip(
                        selected = state.useRegex,
                        onClick = onToggleRegex,
                        label = { Text(".*") }
                    )
                }

                // The replace actions are pushed to the trailing edge, under the toggles.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Both replace buttons are enabled only when matches exist, even if the
                    // replacement text is empty.
                    TextButton(onClick = onReplaceOne, enabled = state.matches.isNotEmpty()) {
                        Text("Replace")
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                    TextButton(onClick = onReplaceAll, enabled = state.matches.isNotEmpty()) {
                        Text("Replace All")
                    }
                }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
