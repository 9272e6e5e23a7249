/*
 * Shows the command palette as a dialog near the top of the screen: the query field, one chip per
 * PaletteMode, and the ranked results (files, symbols, line matches, go-to-line and actions) with
 * their matched characters highlighted. Typing, switching mode, picking a result and dismissing
 * all go out through the caller; the dialog draws nothing while the state says it is hidden.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FormatListNumbered
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.syntax.CommandPaletteEntry
import com.example.syntax.PaletteMode
import com.example.ui.viewmodel.CommandPaletteState

/**
 * hasActiveDocument enables the In File mode, which searches the open document's lines and so has
 * nothing to search without one.
 */
@Composable
fun CommandPaletteDialog(
    state: CommandPaletteState,
    hasActiveDocument: Boolean,
    onQueryChange: (String) -> Unit,
    onModeChange: (PaletteMode) -> Unit,
    onEntrySelected: (CommandPaletteEntry) -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning before remember takes the FocusRequester and the whole dialog out of composition
    // while hidden. Each opening therefore creates them afresh, and the focus effect inside the
    // dialog runs again.
    if (!state.isVisible) return
    // Remembered while the palette stays visible, so the text field and the focus request below
    // share one requester.
    val focusRequester = remember { FocusRequester() }
    // usePlatformDefaultWidth = false lets the dialog span the window so the full-size Box can act
    // as the scrim; the panel's width comes from the Surface's own modifiers. Platform dismiss
    // requests, such as the back key, also go to onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // A tap on the scrim around the panel dismisses; the panel swallows its own taps, so only
        // taps outside it reach the scrim. Neither draws a ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(interactionSource = null, indication = null, onClick = onDismiss)
                .systemBarsPadding(),
            contentAlignment = Alignment.TopCenter
        ) {
            // Padding comes before widthIn and fillMaxWidth, so the 24 dp of horizontal margin
            // sits outside the 640 dp cap. On a narrow window the panel is the window width less
            // 24 dp; on a wide one it is at most 640 dp, centred by the Box's TopCenter alignment.
            Surface(
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 24.dp)
                    .widthIn(max = 640.dp)
                    .fillMaxWidth()
                    .clickable(interactionSource = null, indication = null, onClick = {})
                    .testTag("command_palette"),
                shape = RoundedCornerShape(20.dp),
                tonalElevation = 6.dp,
                shadowElevation = 8.dp
            ) {
                Column {
                    // The field shows state.query and only reports edits through onQueryChange, so
                    // typed text appears only once the caller writes it back into the state.
                    // Nothing here parses the @, /, > or : prefixes named in the placeholder.
                    OutlinedTextField(
                        value = state.query,
                        onValueChange = onQueryChange,
                        placeholder = { Text("Search files, @symbols, /lines, >actions or :line") },
                        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 12.dp, end = 12.dp, top = 12.dp)
                            .focusRequester(focusRequester)
                            .testTag("command_palette_query")
                    )
                    // A horizontal lazy row, so the chips scroll sideways when they do not fit the
                    // panel width.
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // One chip per PaletteMode in declaration order, so a new enum constant
                        // gets a chip with no change here. IN_FILE is disabled while
                        // hasActiveDocument is false, and every other mode stays enabled. A tap
                        // only reports the mode; the selection shown comes from
                        // state.selectedMode.
                        items(PaletteMode.entries) { mode ->
                            FilterChip(
                                selected = mode == state.selectedMode,
                                onClick = { onModeChange(mode) },
                                enabled = mode != PaletteMode.IN_FILE || hasActiveDocument,
                                label = { Text(mode.label) },
                                modifier = Modifier.testTag("command_palette_mode_${mode.name}")
                            )
                        }
                    }
                    // The bar is drawn alongside whatever results already exist, so results can be
                    // listed while indexing is still running.
                    if (state.isIndexing) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().testTag("command_palette_indexing"))
                    }
                    // An empty result list shows a single message instead of a list, so no
                    // LazyColumn is composed then.
                    if (state.results.isEmpty()) {
                        Text(
                            if (state.isIndexing) "Indexing workspace…" else "No results",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp)
                        )
                    } else {
                        // heightIn caps the list at 460 dp; longer lists scroll inside the panel,
                        // and shorter ones let the panel shrink to fit.
                        LazyColumn(
                            modifier = Modifier.heightIn(max = 460.dp),
                            contentPadding = PaddingValues(bottom = 8.dp)
                        ) {
                            // stableKey keys each item, so rows keep their identity as results
                            // re-rank while the query changes. Keys must be unique within one
                            // result list, because LazyColumn throws on duplicate keys.
                            items(state.results, key = { it.stableKey }) { entry ->
                                PaletteResultRow(entry = entry, onClick = { onEntrySelected(entry) })
                            }
                        }
                    }
                }
            }
        }
        // The query field takes focus when the palette opens, so typing starts right away. The
        // effect sits inside the dialog so that it runs once the field is attached there.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
    }
}

/**
 * One result: a kind badge or icon, a title with its matched characters in bold primary, and a
 * dimmer subtitle. File matches index the relative path, so the path is the title there.
 */
@Composable
private fun PaletteResultRow(entry: CommandPaletteEntry, onClick: () -> Unit) {
    // Matched characters take the primary colour; muted colours the line-number badge of line
    // matches.
    val accent = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // clickable comes before padding, so the whole row, padding included, is the tap and ripple
    // area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("palette_result_${entry.stableKey}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        when (entry) {
            is CommandPaletteEntry.FileEntry -> {
                // Tinted by the file language's accent colour, so files of one language share an
                // icon colour.
                PaletteIcon(Icons.Outlined.Description, entry.item.language.accentColor)
                // When the file is already an open tab, the subtitle gets " • open" appended, e.g.
                // a source label "src" becomes "src • open".
                PaletteTexts(
                    highlightMatches(entry.item.relativePath, entry.matchedIndices, accent),
                    if (entry.item.isOpenTab) "${entry.item.sourceLabel} • open" else entry.item.sourceLabel
                )
            }
            is CommandPaletteEntry.SymbolEntry -> {
                // The badge shows the symbol kind's short label in its language's accent colour.
                PaletteBadge(entry.symbol.kind.shortLabel, entry.symbol.language.accentColor)
                // The subtitle joins file name and line number with a colon, then two spaces and
                // the detail, e.g. "Main.kt:42  fun main()". A blank detail still leaves a
                // non-blank subtitle, so the line is drawn.
                PaletteTexts(
                    highlightMatches(entry.symbol.name, entry.matchedIndices, accent),
                    "${entry.symbol.fileName}:${entry.symbol.lineNumber}  ${entry.symbol.detail}"
                )
            }
            is CommandPaletteEntry.LineMatchEntry -> {
                // The badge shows the line number in the muted colour.
                PaletteBadge("${entry.match.lineNumber}", muted)
                // These indices come from the match itself and are offsets into the preview.
                // Passing null leaves the row with a title and no subtitle.
                PaletteTexts(highlightMatches(entry.match.preview, entry.match.matchedIndices, accent), null)
            }
            is CommandPaletteEntry.GoToLineEntry -> {
                PaletteIcon(Icons.Outlined.FormatListNumbered, accent)
                PaletteTexts(AnnotatedString("Go to line ${entry.lineNumber}"), "of ${entry.totalLines} lines")
            }
            is CommandPaletteEntry.ActionEntry -> {
                // Tinted secondary rather than primary, which sets action icons apart from the
                // go-to-line icon.
                PaletteIcon(Icons.Outlined.Bolt, MaterialTheme.colorScheme.secondary)
                // A blank action subtitle is dropped by PaletteTexts, leaving the title alone.
                PaletteTexts(highlightMatches(entry.action.title, entry.matchedIndices, accent), entry.action.subtitle)
            }
        }
    }
}

/**
 * Draws a 20 dp leading icon followed by a fixed 12 dp gap. It has no content description, so
 * accessibility services read only the row's text.
 */
@Composable
private fun PaletteIcon(icon: ImageVector, tint: Color) {
    Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(12.dp))
}

@Composable
private fun PaletteBadge(text: String, color: Color) {
    Surface(shape = RoundedCornerShape(6.dp), color = color.copy(alpha = 0.14f)) {
        Text(
            text,
            color = color,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp)
        )
    }
    Spacer(Modifier.width(10.dp))
}

/**
 * Keeps the title and the subtitle to one line each, ellipsized at the end, so long paths or
 * previews cannot make the row taller. A null, empty or whitespace-only subtitle is not drawn at
 * all.
 */
@Composable
private fun PaletteTexts(title: AnnotatedString, subtitle: String?) {
    Column {
        Text(title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (!subtitle.isNullOrBlank()) {
            Text(
                subtitle,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Indices outside the text are skipped, so a stale match list cannot break the row.
 */
private fun highlightMatches(text: String, matchedIndices: List<Int>, color: Color): AnnotatedString {
    // toSet drops duplicate indices, so a character listed twice gets one span rather than two.
    val matched = matchedIndices.toSet()
    return buildAnnotatedString {
        append(text)
        // Only indices from 0 to text.length - 1 survive, and each gets its own one-character bold
        // span. For example, "main" with [0, 2, 9] bolds "m" and "i" and skips 9. Adjacent indices
        // are never merged into one span.
        matched.filter { it in text.indices }.forEach { index ->
            addStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold), index, index + 1)
        }
    }
}
