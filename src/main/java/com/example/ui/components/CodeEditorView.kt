/*
 * Renders a code-editing screen for one open document: a line-number gutter, a syntax-highlighted
 * text field, an optional completion strip, a status footer and an optional row of insert
 * shortcuts. The document's TextFieldValue holds the text and caret, and every edit, gutter tap or
 * shortcut is reported upward through callbacks, so this composable keeps only view state such as
 * scroll positions and the last text layout. Line start offsets are rebuilt once per text change
 * and, with the TextLayoutResult captured from the field, feed the caret line and column, the
 * gutter, the active-line highlight and scroll-to-caret. The gutter and editor share one vertical
 * ScrollState, and until the first layout arrives every geometry calculation falls back to
 * fixed-height rows.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.EditorSettings
import com.example.syntax.CodeSyntaxVisualTransformation
import com.example.syntax.CompletionContext
import com.example.syntax.CompletionItem
import com.example.ui.theme.LocalSyntaxPalette
import com.example.ui.theme.jetBrainsMonoFontFamily
import com.example.ui.viewmodel.FindReplaceState
import com.example.ui.viewmodel.OpenDocument

/**
 * Shortcuts for the accessory bar: the first argument is the chip label, the second is the text
 * handed to onInsertSnippet and the optional third is passed along as cursorBack. Paired
 * symbols such as brackets and quotes pass 1, and the equals and arrow entries carry surrounding
 * spaces so they insert as spaced operators.
 */
private val QuickSymbols = listOf(
    QuickSymbol("TAB", "\t"),
    QuickSymbol("{ }", "{}", 1),
    QuickSymbol("( )", "()", 1),
    QuickSymbol("[ ]", "[]", 1),
    QuickSymbol("< >", "<>", 1),
    QuickSymbol(";", ";"),
    QuickSymbol(":", ":"),
    QuickSymbol("=", " = "),
    QuickSymbol("=>", " => "),
    QuickSymbol("->", " -> "),
    QuickSymbol("\"\"", "\"\"", 1),
    QuickSymbol("''", "''", 1),
    QuickSymbol("//", "// "),
    QuickSymbol("#", "# "),
)

// ---------------------------------------------------------------------------
// The main editor surface:
//   1. A Canvas line-number gutter driven by the TextLayoutResult, so line
//      numbers stay aligned with soft-wrapped text.
//   2. A BasicTextField whose VisualTransformation applies syntax highlighting.
//   3. A completion strip and a quick-insert accessory bar above the IME.
//   4. A status footer with the cursor row/column.
// The editor body owns the vertical scroll state and the gutter follows it;
// horizontal scroll only engages when word wrap is disabled.
// ---------------------------------------------------------------------------
@Composable
fun CodeEditorView(
    document: OpenDocument,
    settings: EditorSettings,
    findReplaceState: FindReplaceState,
    context: CompletionContext?,
    scrollToCursorRequest: Long = 0L,
    onValueChange: (TextFieldValue) -> Unit,
    onInsertSnippet: (String, Int) -> Unit,
    onApplyCompletion: (CompletionItem) -> Unit,
    onTriggerCompletion: () -> Unit,
    onDismissCompletion: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onOpenLanguagePicker: () -> Unit,
    onOpenGoToLine: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalSyntaxPalette.current
    // The editor body scrolls with this state, and the gutter reads its value when drawing and
    // when mapping taps, so both always show the same rows.
    val scrollState = rememberScrollState()
    // Attached only when word wrap is off; it is remembered here regardless, so its position is
    // kept while the setting stays the same.
    val horizontalScrollState = rememberScrollState()
    // Measures gutter labels inside the draw scope, so no Text composable is created per line
    // number.
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // The editor's own TextLayoutResult, captured via onTextLayout. It drives
    // both the tap-to-position mapping and the gutter so everything stays in
    // sync with the real (soft-wrapped) geometry.
    var textLayoutResult by remember(document.id) { mutableStateOf<TextLayoutResult?>(null) }

    val text = document.textFieldValue.text
    // The start of the selection is treated as the caret even for a ranged selection; the clamp
    // keeps a stale selection from pointing past the text.
    val cursorOffset = document.textFieldValue.selection.start.coerceIn(0, text.length)

    // Char offsets at which each line starts.
    val lineStartOffsets = remember(text) {
        val starts = ArrayList<Int>(64)
        // The array always begins with 0, so it is never empty and has one entry per logical line;
        // "ab\ncd\n" gives [0, 3, 6], three lines, the last one empty because a trailing newline
        // adds a start equal to text.length.
        starts.add(0)
        var i = 0
        while (i < text.length) {
            if (text[i] == '\n') starts.add(i + 1)
            i++
        }
        starts.toIntArray()
    }
    // Counts logical lines, not wrapped rows; empty text still counts as 1.
    val totalLines = lineStartOffsets.size

    // 0-based line and column of the caret.
    val (cursorLine, cursorColumn) = remember(lineStartOffsets, cursorOffset) {
        // With starts [0, 3, 6] and caret offset 5 this gives line index 1 and column 5 - 3 = 2,
        // which the footer shows as Ln 2, Col 3.
        val lineIndex = findLineIndexForOffset(lineStartOffsets, cursorOffset)
        lineIndex to (cursorOffset - lineStartOffsets[lineIndex])
    }

    // --- Typography shared between gutter and editor so baselines line up ---
    val baseFontSize = settings.fontSizeSp.sp
    // A fixed line height keeps the gutter aligned with the text rows.
    val lineHeight = (settings.fontSizeSp * 1.52f).sp
    // Height of one unwrapped row in pixels, used wherever the real layout is not yet available;
    // at 14 sp the line height is 14 * 1.52 = 21.28 sp.
    val lineHeightPx = with(density) { lineHeight.toPx() }
    // Must equal the field's 14 dp vertical padding below, because layout line tops are measured
    // from the text's own origin while the gutter and the highlight draw from the padded edge.
    val topPaddingPx = with(density) { 14.dp.toPx() }

    // Rebuilt only when font size or text colour changes; baseFontSize and lineHeight are both
    // derived from fontSizeSp, so those keys cover them.
    val editorStyle = remember(settings.fontSizeSp, palette.plainText) {
        TextStyle(
            color = palette.plainText,
            fontSize = baseFontSize,
            fontFamily = jetBrainsMonoFontFamily,
            lineHeight = lineHeight,
        )
    }
    // Gutter numbers are 2 sp smaller than the text but never below 10 sp, so a 14 sp editor gets
    // 12 sp labels and an 11 sp editor gets 10 sp; sharing lineHeight keeps gutter rows as tall as
    // editor rows.
    val gutterTextStyle = remember(settings.fontSizeSp, palette.gutterText) {
        TextStyle(
            color = palette.gutterText,
            fontSize = (settings.fontSizeSp - 2).coerceAtLeast(10).sp,
            fontWeight = FontWeight.Normal,
            fontFamily = jetBrainsMonoFontFamily,
            lineHeight = lineHeight,
        )
    }
    // Same size as the inactive style so a label does not shift when its line becomes active; only
    // colour and weight differ.
    val gutterActiveStyle = remember(settings.fontSizeSp, palette.gutterActiveText) {
        TextStyle(
            color = palette.gutterActiveText,
            fontSize = (settings.fontSizeSp - 2).coerceAtLeast(10).sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = jetBrainsMonoFontFamily,
            lineHeight = lineHeight,
        )
    }

    // Cache of measured line-number labels so we never re-measure "1234" on scroll.
    val inactiveLabelCache = remember(gutterTextStyle, textMeasurer) { HashMap<Int, TextLayoutResult>(128) }
    // Two caches because the same number is measured in two styles; keying each on its style and
    // the measurer discards stale layouts when font size or palette changes.
    val activeLabelCache = remember(gutterActiveStyle, textMeasurer) { HashMap<Int, TextLayoutResult>(16) }

    // Syntax highlighting, including find matches.
    val visualTransformation = remember(
        document.language,
        palette,
        findReplaceState.matches,
        findReplaceState.activeMatchIndex,
    ) {
        // Rebuilt only when language, palette or find results change, not on every keystroke; the
        // field supplies the current text to the transformation each time it filters.
        CodeSyntaxVisualTransformation(
            language = document.language,
            palette = palette,
            searchMatches = findReplaceState.matches,
            activeMatchIndex = findReplaceState.activeMatchIndex,
        )
    }

    val gutterDigits = totalLines.toString().length.coerceAtLeast(3)
    // Width is an estimate of 0.62 of the font size per digit plus 20 of padding, floored at 44;
    // at 14 sp with three digits that is 8.68 * 3 + 20 = 46.04 dp, while at 10 sp the result 38.6
    // is raised to 44.
    val gutterWidth = remember(gutterDigits, settings.fontSizeSp) {
        val digitWidth = settings.fontSizeSp * 0.62f
        (digitWidth * gutterDigits + 20f).coerceAtLeast(44f).dp
    }

    // ----------------------------------------------------------------------
    // Scroll the caret into view, three rows below the top, whenever a new
    // scroll request arrives.
    // ----------------------------------------------------------------------
    LaunchedEffect(scrollToCursorRequest, document.id, textLayoutResult != null) {
        // A request of 0 or less, the default, means no scroll was asked for; since the effect is
        // keyed on the request, a repeated positive value scrolls again only if the document
        // changes or the layout first becomes available.
        if (scrollToCursorRequest <= 0L) return@LaunchedEffect
        val layout = textLayoutResult
        // The real layout puts a caret on a wrapped row at that row; without a layout every
        // logical line is assumed to be one row high.
        val caretY = if (layout != null && text.isNotEmpty()) {
            val safeOffset = cursorOffset.coerceIn(0, text.length)
            val lineIdx = layout.getLineForOffset(safeOffset)
            topPaddingPx + layout.getLineTop(lineIdx)
        } else {
            topPaddingPx + cursorLine * lineHeightPx
        }
        // Leaves three rows visible above the caret and clamps to the scroll range; with a 28 px
        // top padding, a caret row top of 420 px and 42 px rows, caretY is 448 and the target is
        // 448 - 126 = 322.
        val target = (caretY - lineHeightPx * 3f).toInt().coerceAtLeast(0)
        scrollState.animateScrollTo(target.coerceAtMost(scrollState.maxValue))
    }

    // imePadding lifts the completion strip, footer and accessory bar above the soft keyboard,
    // while the editor row takes whatever height is left through its weight.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(palette.editorBackground)
            .imePadding()
            .navigationBarsPadding(),
    ) {
        // --------- Gutter + editor ----------------------------------------
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // With line numbers hidden, neither the gutter nor its divider is composed and the
            // editor takes the full width.
            if (settings.showLineNumbers) {
                // Canvas+drawText labels mean the gutter never instantiates any
                // composables regardless of how many lines exist.
                val gutterModifier = Modifier
                    .width(gutterWidth)
                    .fillMaxHeight()
                    .background(palette.gutterBackground)
                    .clipToBounds()
                    .pointerInput(lineStartOffsets, textLayoutResult, topPaddingPx, lineHeightPx) {
                        // The detector restarts whenever its keys change, so taps are mapped
                        // against current line starts and layout; scrollState.value is read at tap
                        // time, turning a point in the unscrolled gutter into a position in the
                        // scrolled content.
                        detectTapGestures { offset ->
                            val contentY = offset.y + scrollState.value - topPaddingPx
                            // A tap on a wrapped continuation row resolves to the logical line
                            // that owns it, because the row's start offset is mapped back through
                            // the line start offsets.
                            val layout = textLayoutResult
                            val targetLine = if (layout != null && text.isNotEmpty()) {
                                // Taps inside the top padding give a negative position, which is
                                // clamped so they land on the first row.
                                val vLine = layout.getLineForVerticalPosition(contentY.coerceAtLeast(0f))
                                findLineIndexForOffset(lineStartOffsets, layout.getLineStart(vLine))
                            } else {
                                (contentY / lineHeightPx).toInt().coerceIn(0, lineStartOffsets.lastIndex)
                            }
                            // The tap only moves the caret to the start of that line as a
                            // collapsed selection; the text itself is unchanged.
                            val targetOffset = lineStartOffsets[targetLine].coerceIn(0, text.length)
                            onValueChange(
                                document.textFieldValue.copy(
                                    selection = TextRange(targetOffset),
                                ),
                            )
                        }
                    }
                Canvas(
                    modifier = gutterModifier.testTag("line_number_gutter"),
                ) {
                    // The gutter does not scroll, so every row position subtracts the shared
                    // scroll offset.
                    val scrollY = scrollState.value.toFloat()
                    val rightPadPx = 8.dp.toPx()

                    val layout = textLayoutResult
                    if (layout != null && text.isNotEmpty()) {
                        // Wrap-aware path: iterate only the visible visual lines.
                        val firstVisualLine = layout.getLineForVerticalPosition(
                            (scrollY - topPaddingPx).coerceAtLeast(0f),
                        )
                        // Clamped to the layout's final row so the loop never asks for a row past
                        // the end.
                        val lastVisualLine = layout.getLineForVerticalPosition(
                            (scrollY - topPaddingPx + size.height).coerceAtLeast(0f),
                        ).coerceAtMost(layout.lineCount - 1)

                        for (visualLine in firstVisualLine..lastVisualLine) {
                            val lineStartOffset = layout.getLineStart(visualLine)
                            // A row starts a logical line when it begins the text or follows a
                            // newline; wrapped continuation rows fail this test and get no number,
                            // so each logical line is labelled once.
                            val isLogicalStart = lineStartOffset == 0 ||
                                (lineStartOffset - 1 in text.indices && text[lineStartOffset - 1] == '\n')
                            // Row bounds come from the layout, so they follow the real text
                            // metrics, and adding the top padding moves them into the gutter's
                            // frame.
                            val rowTop = topPaddingPx + layout.getLineTop(visualLine) - scrollY
                            val rowBottom = topPaddingPx + layout.getLineBottom(visualLine) - scrollY
                            val logicalLine = findLineIndexForOffset(lineStartOffsets, lineStartOffset) + 1
                            // Active is decided by logical line, so every wrapped row of the
                            // caret's line gets the background.
                            val isActive = logicalLine == cursorLine + 1

                            if (isActive) {
                                drawRect(
                                    color = palette.activeLineBackground,
                                    topLeft = Offset(0f, rowTop),
                                    size = Size(size.width, (rowBottom - rowTop).coerceAtLeast(1f)),
                                )
                                // The accent bar appears only on the first row of the active line,
                                // inset 3 dp and at least 4 px tall.
                                if (isLogicalStart) {
                                    drawRoundRect(
                                        color = palette.gutterActiveText,
                                        topLeft = Offset(3.dp.toPx(), rowTop + 3.dp.toPx()),
                                        size = Size(3.dp.toPx(), (rowBottom - rowTop - 6.dp.toPx()).coerceAtLeast(4f)),
                                        cornerRadius = CornerRadius(4f, 4f),
                                    )
                                }
                            }
                            if (isLogicalStart) {
                                val labelCache = if (isActive) activeLabelCache else inactiveLabelCache
                                // Labels are looked up by line number; once a cache holds more
                                // than 2000 entries it is emptied before the new label is added,
                                // which bounds memory while scrolling through large files.
                                val labelLayout = labelCache.getOrPut(logicalLine) {
                                    if (labelCache.size > 2000) labelCache.clear()
                                    textMeasurer.measure(
                                        text = logicalLine.toString(),
                                        style = if (isActive) gutterActiveStyle else gutterTextStyle,
                                        maxLines = 1,
                                    )
                                }
                                // Labels are right-aligned 8 dp from the divider but start no
                                // closer than 6 dp to the left edge, and are centered vertically
                                // in their row; at density 2 a 30 px label in a 92 px gutter
                                // starts at 92 - 16 - 30 = 46 px.
                                drawText(
                                    textLayoutResult = labelLayout,
                                    topLeft = Offset(
                                        x = (size.width - rightPadPx - labelLayout.size.width).coerceAtLeast(6.dp.toPx()),
                                        y = rowTop + (rowBottom - rowTop - labelLayout.size.height) / 2f,
                                    ),
                                )
                            }
                        }
                    } else {
                        // Fixed-height path, used before the first layout pass or for empty text.
                        val firstLogical = ((scrollY - topPaddingPx) / lineHeightPx).toInt().coerceAtLeast(0)
                        // Rows are assumed to be lineHeightPx tall; one extra row is included so a
                        // partly visible bottom row still gets its number, and the end is clamped
                        // to the last line, leaving an empty range when the first index is past
                        // it.
                        val lastLogical = (((scrollY - topPaddingPx + size.height) / lineHeightPx).toInt() + 1)
                            .coerceAtMost(totalLines - 1)
                        for (logicalIndex in firstLogical..lastLogical) {
                            val rowTop = topPaddingPx + logicalIndex * lineHeightPx - scrollY
                            val logicalLine = logicalIndex + 1
                            val isActive = logicalLine == cursorLine + 1
                            if (isActive) {
                                drawRect(
                                    color = palette.activeLineBackground,
                                    topLeft = Offset(0f, rowTop),
                                    size = Size(size.width, lineHeightPx),
                                )
                            }
                            // Uses the same caches and size cap as the layout path, so labels
                            // measured here are reused once the real layout arrives.
                            val labelCache = if (isActive) activeLabelCache else inactiveLabelCache
                            val labelLayout = labelCache.getOrPut(logicalLine) {
                                if (labelCache.size > 2000) labelCache.clear()
                                textMeasurer.measure(
                                    text = logicalLine.toString(),
                                    style = if (isActive) gutterActiveStyle else gutterTextStyle,
                                    maxLines = 1,
                                )
                            }
                            // Centered within a fixed row height instead of measured row bounds.
                            drawText(
                                textLayoutResult = labelLayout,
                                topLeft = Offset(
                                    x = (size.width - rightPadPx - labelLayout.size.width).coerceAtLeast(6.dp.toPx()),
                                    y = rowTop + (lineHeightPx - labelLayout.size.height) / 2f,
                                ),
                            )
                        }
                    }
                }
                VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f))
            }

            // Editor body: its vertical scroll state also drives the gutter, so
            // line numbers always match content. Horizontal scroll is added only
            // when word wrap is off.
            val editorBoxModifier = if (settings.wordWrap) {
                // Both variants scroll vertically with the shared state; with wrap on, the field
                // fills only the viewport width, so long lines wrap.
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(scrollState)
            } else {
                // With wrap off, the field can grow wider than the viewport and this horizontal
                // scroll reveals the rest; the gutter does not follow the horizontal offset.
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(scrollState)
                    .horizontalScroll(horizontalScrollState)
            }

            Box(modifier = editorBoxModifier) {
                // The field is fully controlled: each edit goes to onValueChange and appears only
                // once the caller passes back an updated document.
                BasicTextField(
                    value = document.textFieldValue,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .then(
                            if (settings.wordWrap) Modifier.fillMaxWidth()
                            else Modifier.widthIn(min = 340.dp),
                        )
                        .fillMaxHeight()
                        .drawBehind {
                            // Paint the active-line highlight for ALL wrapped rows of the
                            // caret's logical line behind the glyphs.
                            val layout = textLayoutResult
                            if (layout != null && text.isNotEmpty()) {
                                val safeLine = cursorLine.coerceIn(0, lineStartOffsets.lastIndex)
                                // The highlight runs from the caret line's first character to the
                                // newline that ends it, or to the text length on the last line, so
                                // getLineForOffset finds its first and last wrapped rows; a line
                                // drawn over rows 4 to 6 gets one rectangle from the top of row 4
                                // to the bottom of row 6.
                                val start = lineStartOffsets[safeLine]
                                val end = if (cursorLine + 1 < totalLines)
                                    (lineStartOffsets[cursorLine + 1] - 1).coerceAtLeast(start)
                                else text.length
                                val firstRow = layout.getLineForOffset(start.coerceIn(0, text.length))
                                val lastRow = layout.getLineForOffset(end.coerceIn(0, text.length))
                                // drawBehind comes before the padding in the chain, so it draws in
                                // the padded frame and the 14 dp offset is added to layout
                                // coordinates.
                                val rowTop = topPaddingPx + layout.getLineTop(firstRow)
                                val rowBottom = topPaddingPx + layout.getLineBottom(lastRow)
                                drawRect(
                                    color = palette.activeLineBackground,
                                    topLeft = Offset(0f, rowTop),
                                    size = Size(size.width, (rowBottom - rowTop).coerceAtLeast(lineHeightPx)),
                                )
                            } else {
                                // Before the first measured layout, fall back to a single row.
                                // Also used whenever the text is empty, where the only line is the
                                // first one.
                                drawRect(
                                    color = palette.activeLineBackground,
                                    topLeft = Offset(0f, topPaddingPx),
                                    size = Size(size.width, lineHeightPx),
                                )
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 14.dp)
                        .testTag("code_editor_field"),
                    textStyle = editorStyle,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    visualTransformation = visualTransformation,
                    onTextLayout = { textLayoutResult = it },
                    decorationBox = { innerTextField ->
                        Box(modifier = Modifier.fillMaxSize()) {
                            // The placeholder is drawn under the inner field in the same Box and
                            // disappears with the first typed character.
                            if (text.isEmpty()) {
                                Text(
                                    text = "Settle in and start writing ${document.language.displayName}...",
                                    style = editorStyle.copy(color = palette.comment),
                                )
                            }
                            innerTextField()
                        }
                    },
                )
            }
        }

        // --------- Completion strip ----------------------------------------
        AnimatedVisibility(
            visible = context != null && context.items.isNotEmpty(),
            enter = fadeIn() + slideInVertically { it / 2 },
            exit = fadeOut() + slideOutVertically { it / 2 },
        ) {
            // AnimatedVisibility keeps composing this content during the exit animation, when
            // context may already be null, so an empty list is used then.
            val completionItems = context?.items ?: emptyList()
            Surface(
                color = MaterialTheme.colorScheme.surfaceContainerLow,
                tonalElevation = 2.dp,
            ) {
                Column {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        LazyRow(
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(horizontal = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Keys join kind and label, so two suggestions with the same kind and
                            // label would share a key, which a lazy list does not accept.
                            items(completionItems, key = { "${it.kind}_${it.label}" }) { item ->
                                CompletionChip(
                                    item = item,
                                    accent = item.kind.accentColor(palette),
                                    onClick = { onApplyCompletion(item) },
                                )
                            }
                        }
                        // Dismissal goes through the caller; the strip hides only when the context
                        // passed in becomes null or has no items.
                        IconButton(
                            onClick = onDismissCompletion,
                            modifier = Modifier
                                .size(38.dp)
                                .padding(end = 4.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = "Dismiss suggestions",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.size(18.dp),
                            )
                        }
                    }
                }
            }
        }

        // --------- Footer: cursor info --------------------------------------
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = palette.gutterBackground,
        ) {
            Column {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
                // ---- Status strip ----
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // Line and column are kept 0-based and shown 1-based; tapping this text calls
                    // onOpenGoToLine.
                    Text(
                        text = "Ln ${cursorLine + 1}, Col ${cursorColumn + 1}  •  $totalLines lines",
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickable(onClick = onOpenGoToLine)
                            .padding(horizontal = 6.dp, vertical = 4.dp)
                            .testTag("status_goto_line_button"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Shows the configured tab size only.
                        Text(
                            text = "Spaces: ${settings.tabSize}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Tinted with the language's accent colour; tapping it calls
                        // onOpenLanguagePicker.
                        Text(
                            text = document.language.displayName,
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .clickable(onClick = onOpenLanguagePicker)
                                .padding(horizontal = 6.dp, vertical = 4.dp),
                            color = document.language.accentColor,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }

        // --------- Accessory bar -------------------------------------------
        if (settings.showAccessoryBar) {
            // Composed only when the setting is on; the completion trigger, undo and redo buttons
            // live inside it, so hiding the bar hides them too.
            Surface(
                color = MaterialTheme.colorScheme.surfaceContainer,
                tonalElevation = 1.dp,
            ) {
                Column {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Pinned action controls.
                        IconButton(
                            onClick = onTriggerCompletion,
                            modifier = Modifier
                                .size(42.dp)
                                .testTag("trigger_completion_button"),
                        ) {
                            Icon(
                                imageVector = Icons.Filled.AutoAwesome,
                                contentDescription = "Show completions",
                                modifier = Modifier.size(20.dp),
                            )
                        }
                        // Enabled from the document's own flags, so the button state follows
                        // whatever history the caller keeps.
                        IconButton(
                            onClick = onUndo,
                            enabled = document.canUndo,
                            modifier = Modifier
                                .size(42.dp)
                                .testTag("undo_button"),
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Undo,
                                contentDescription = "Undo",
                                modifier = Modifier.size(20.dp),
                            )
                        }
                        IconButton(
                            onClick = onRedo,
                            enabled = document.canRedo,
                            modifier = Modifier
                                .size(42.dp)
                                .testTag("redo_button"),
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Redo,
                                contentDescription = "Redo",
                                modifier = Modifier.size(20.dp),
                            )
                        }
                        VerticalDivider(
                            modifier = Modifier
                                .height(20.dp),
                        )
                        // Scrollable strip of symbol/snippet chips.
                        LazyRow(
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // No keys are given, so items are keyed by position, which stays
                            // stable because the list is a fixed constant.
                            items(QuickSymbols) { symbol ->
                                QuickSymbolChip(
                                    symbol = symbol,
                                    onClick = { onInsertSnippet(symbol.insertText, symbol.cursorBack) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Binary search for the greatest line start <= offset.
private fun findLineIndexForOffset(lineStartOffsets: IntArray, offset: Int): Int {
    // Returns 0 for an empty array, although the arrays built above always start with 0.
    if (lineStartOffsets.isEmpty()) return 0
    var lo = 0
    var hi = lineStartOffsets.lastIndex
    while (lo <= hi) {
        // The unsigned shift halves the sum correctly even when the addition overflows.
        val mid = (lo + hi) ushr 1
        if (lineStartOffsets[mid] <= offset) {
            // Stops once mid is the last start not after the offset; for [0, 4, 9] and offset 6
            // the first mid is 1, 4 <= 6 and 9 > 6, so 1 is returned.
            if (mid == lineStartOffsets.lastIndex || lineStartOffsets[mid + 1] > offset) return mid
            lo = mid + 1
        } else {
            hi = mid - 1
        }
    }
    return 0
}
