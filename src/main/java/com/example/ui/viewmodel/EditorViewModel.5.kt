/*
 * Edits, navigates and offers code completions for the active document. Every text edit
 * (completion, snippet, undo, redo, comment toggle) swaps in a new TextFieldValue via
 * updateActiveDocument and keeps undo and redo stacks of at most 60 states. Most of these edits
 * also zero lastTypingUndoTimeMs, cancel any pending completion job, clear the popup context and
 * call recomputeSearchMatches(debounce = true). Completions are built in a viewModelScope
 * coroutine and published only if the same document and cursor are still active. Navigation
 * changes only the selection, then writes a fresh nanoTime into _scrollToCursorRequest.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.EditorSettings
import com.example.syntax.CodeCompleter
import com.example.syntax.CodeLanguage
import com.example.syntax.CompletionContext
import com.example.syntax.CompletionItem
import com.example.syntax.CompletionItemType
import com.example.syntax.SyntaxHighlighter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class EditorViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException if the Application instance is not an AikaApplication.
     */
    private val repository = (application as AikaApplication).repository

    // Settings config
    val settings: StateFlow<EditorSettings> = repository.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, EditorSettings())

    /**
     * Holds at most one running completion computation, because every entry point cancels the
     * previous job first.
     */
    private var completionJob: Job? = null

    /**
     * A null value means no completion popup; applyCodeCompletion needs a non-null value to know
     * the range to replace.
     */
    private val _completionContext = MutableStateFlow<CompletionContext?>(null)

    // Reset to 0 after every non-typing edit
    private var lastTypingUndoTimeMs = 0L

    // Set to a new timestamp to ask the editor to scroll to the cursor/selection.
    private val _scrollToCursorRequest = MutableStateFlow(0L)

    /**
     * forceShow skips the trigger-character check and the empty-prefix check, so the popup can
     * open after a space.
     */
    fun triggerManualCompletion() {
        recomputeCompletions(forceShow = true)
    }

    fun dismissCompletions() {
        completionJob?.cancel()
        _completionContext.value = null
    }

    /**
     * Returns without change when there is no active document or no popup context.
     */
    fun applyCodeCompletion(item: CompletionItem) {
        val doc = getActiveDocument_2() ?: return
        val ctx = _completionContext.value ?: return
        val oldValue = doc.textFieldValue
        val newValue = CodeCompleter.applyCompletion(oldValue, ctx, item)
        lastTypingUndoTimeMs = 0L
        // The old value goes on the undo stack, and takeLast(60) drops the oldest state once the
        // stack would hold 61. A new edit also clears redo.
        updateActiveDocument { current ->
            current.copy(
                textFieldValue = newValue,
                undoStack = (current.undoStack + oldValue).takeLast(60),
                redoStack = emptyList()
            )
        }
        // Cancelling here stops an older completion job from publishing a popup for text that the
        // insertion has replaced.
        completionJob?.cancel()
        _completionContext.value = null
        recomputeSearchMatches(debounce = true)
    }

    /**
     * Computes context suggestions (words dictionary + language keywords) in a coroutine.
     */
    private fun recomputeCompletions(forceShow: Boolean) {
        completionJob?.cancel()
        val doc = getActiveDocument_2()
        // A range selection has no single cursor to complete at, so any open popup is closed.
        if (doc == null || !doc.textFieldValue.selection.collapsed) {
            if (_completionContext.value != null) _completionContext.value = null
            return
        }
        val docId = doc.id
        val text = doc.textFieldValue.text
        // The clamp keeps the index within the text if a selection offset is past its end.
        val cursor = doc.textFieldValue.selection.start.coerceIn(0, text.length)
        val lang = doc.language

        if (!forceShow) {
            if (cursor <= 0) {
                if (_completionContext.value != null) _completionContext.value = null
                return
            }
            val last = text[cursor - 1]
            // Typing only opens the popup after a letter, a digit, '_', '#', '.' or '<'. For
            // example, typing after a space or '(' closes it.
            if (!Character.isLetterOrDigit(last) && last != '_' && last != '#' && last != '.' && last != '<') {
                if (_completionContext.value != null) _completionContext.value = null
                return
            }
        }

        completionJob = viewModelScope.launch {
            // Keywords of the current language
            val keywordItems = CodeCompleter.getLanguageKeywords(lang)

            // Identify prefix to score
            var startPrefix = cursor
            var counts = 0
            // Scans backwards over the same character set to find the prefix. The counter stops
            // the scan after 46 characters. For "x = foo.ba" with the cursor at the end, the
            // prefix is "foo.ba" and startPrefix is the cursor minus 6.
            while (startPrefix > 0) {
                val c = text[startPrefix - 1]
                if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '#' || c == '<') {
                    startPrefix--
                    counts++
                    if (counts > 45) break
                } else {
                    break
                }
            }
            val prefix = text.substring(startPrefix, cursor)

            // A forced request still continues with an empty prefix and offers every keyword and
            // indexed word.
            if (prefix.isEmpty() && !forceShow) {
                if (_completionContext.value != null) _completionContext.value = null
                return@launch
            }

            // Words from the open documents
            val allDocumentsContent = _documents.value.map { it.textFieldValue.text }

            // A new indexer is built on each run and is given the text of every open document, not
            // only the active one.
            val indexer = CodeWordIndexer(getApplication())
            val symbolItems = indexer.parseWordsIndex(
                currentText = text,
                cursorIndex = cursor,
                language = lang,
                allOpenDocumentsContent = allDocumentsContent
            )

            // Merge duplicate suggestions, keeping the higher score
            val dedupedMap = mutableMapOf<String, CompletionItem>()
            // Keywords are keyed by their trimmed insertText. When two keywords share a key, the
            // first one is kept.
            for (k in keywordItems) {
                val cleanId = k.insertText.trim()
                if (!dedupedMap.containsKey(cleanId)) {
                    dedupedMap[cleanId] = k
                }
            }
            // If a symbol collides with an existing entry, it replaces that entry only when its
            // score is strictly higher. It then inherits the keyword's description, and on a tie
            // the keyword stays.
            for (s in symbolItems) {
                val cleanId = s.insertText.trim()
                if (!dedupedMap.containsKey(cleanId)) {
                    dedupedMap[cleanId] = s
                } else {
                    // Replace if symbols score higher
                    val existing = dedupedMap[cleanId]
                    if (existing != null && s.score > existing.score) {
                        dedupedMap[cleanId] = s.copy(description = existing.description)
                    }
                }
            }

            val finalItems = dedupedMap.values.toList()
            val queryStr = prefix

            // Groups are listed in CompletionItemType declaration order, and types with no items
            // are left out.
            val grouped = finalItems.groupBy { it.type }
            val typesOrderedList = CompletionItemType.values().toList().filter { grouped.containsKey(it) }

            // replaceStart and replaceEnd mark the prefix range that applyCodeCompletion later
            // hands to CodeCompleter.applyCompletion.
            val ctx = CompletionContext(
                visible = finalItems.isNotEmpty(),
                query = queryStr,
                items = finalItems,
                groupedByType = grouped,
                typesOrdered = typesOrderedList,
                replaceStart = startPrefix,
                replaceEnd = cursor
            )

            // Verify current doc and cursor hasn't jumped
            val activeCurrent = getActiveDocument_2()
            // Drops the result if the user switched documents, made a range selection or moved the
            // cursor while the job ran.
            if (activeCurrent?.id == docId && activeCurrent.textFieldValue.selection.collapsed && activeCurrent.textFieldValue.selection.start == cursor) {
                _completionContext.value = ctx
            }
        }
    }

    /**
     * Replaces the selection with [snippet] and places the cursor [cursorOffsetBack] characters before its end
     */
    fun insertSnippet(snippet: String, cursorOffsetBack: Int = 0) {
        val doc = getActiveDocument_2() ?: return
        val textValue = doc.textFieldValue
        // A lone "\t" is expanded to spaces; with tabSize 4 it becomes four spaces. Any other
        // snippet is inserted as given.
        val targetTabIfPressed = if (snippet == "\t") " ".repeat(settings.value.tabSize) else snippet
        val oldValue = textValue

        // Using min and max handles selections made backwards, and clamping end to at least start
        // keeps substring valid.
        val startRep = textValue.selection.min.coerceIn(0, textValue.text.length)
        val endRep = textValue.selection.max.coerceIn(startRep, textValue.text.length)

        val newText = textValue.text.substring(0, startRep) + targetTabIfPressed + textValue.text.substring(endRep)
        // Example: inserting "()" with cursorOffsetBack 1 at offset 10 gives cursor 10 + 2 - 1 =
        // 11, between the parentheses.
        val newCursorPos = (startRep + targetTabIfPressed.length - cursorOffsetBack).coerceIn(0, newText.length)

        val newValue = TextFieldValue(
            text = newText,
            selection = TextRange(newCursorPos)
        )

        lastTypingUndoTimeMs = 0L
        updateActiveDocument { current ->
            current.copy(
                textFieldValue = newValue,
                undoStack = (current.undoStack + oldValue).takeLast(60),
                redoStack = emptyList()
            )
        }
        completionJob?.cancel()
        _completionContext.value = null
        recomputeSearchMatches(debounce = true)
    }

    // UNDO / REDO Engine
    fun undo() {
        val doc = getActiveDocument_2() ?: return
        // An empty undo stack makes undo a no-op.
        val prevState = doc.undoStack.lastOrNull() ?: return
        lastTypingUndoTimeMs = 0L // reset buffer
        // The current value moves to the redo stack, which is also capped at 60.
        updateActiveDocument { current ->
            current.copy(
                textFieldValue = prevState,
                undoStack = current.undoStack.dropLast(1),
                redoStack = (current.redoStack + current.textFieldValue).takeLast(60)
            )
        }
        completionJob?.cancel()
        _completionContext.value = null
        recomputeSearchMatches(debounce = true)
    }

    fun redo() {
        val doc = getActiveDocument_2() ?: return
        // Mirrors undo. The newest redo state becomes current, and the replaced value is pushed
        // onto the undo stack.
        val nextState = doc.redoStack.lastOrNull() ?: return
        lastTypingUndoTimeMs = 0L
        updateActiveDocument { current ->
            current.copy(
                textFieldValue = nextState,
                undoStack = (current.undoStack + current.textFieldValue).takeLast(60),
                redoStack = current.redoStack.dropLast(1)
            )
        }
        completionJob?.cancel()
        _completionContext.value = null
        recomputeSearchMatches(debounce = true)
    }

    /**
     * Toggle comments on selection lines
     */
    fun toggleLineComment() {
        val doc = getActiveDocument_2() ?: return
        val tf = doc.textFieldValue
        val (updatedText, selRange) = SyntaxHighlighter.toggleLineComment(
            text = tf.text,
            startIndex = tf.selection.min,
            endIndex = tf.selection.max,
            language = doc.language
        )

        // No undo entry is recorded when toggling leaves the text unchanged. Unlike the other
        // edits, this path does not touch the completion state.
        if (updatedText != tf.text) {
            lastTypingUndoTimeMs = 0L
            updateActiveDocument { current ->
                current.copy(
                    textFieldValue = TextFieldValue(
                        text = updatedText,
                        selection = TextRange(selRange.first, selRange.last)
                    ),
                    undoStack = (current.undoStack + tf).takeLast(60),
                    redoStack = emptyList()
                )
            }
            recomputeSearchMatches(debounce = true)
        }
    }

    /**
     * Moves the cursor to the start of the given line
     */
    fun goToLine(lineNumber: Int) {
        val doc = getActiveDocument_2() ?: return
        val txt = doc.textFieldValue.text
        val targetLn = lineNumber.coerceAtLeast(1)
        var charPos = 0
        var currentLn = 1
        while (currentLn < targetLn && charPos < txt.length) {
            val idx = txt.indexOf('\n', charPos)
            if (idx == -1) {
                charPos = txt.length
                break
            }
            charPos = idx + 1
            currentLn++
        }

        // Only the selection changes, so moving the cursor adds no undo entry.
        updateActiveDocument { current ->
            current.copy(
                textFieldValue = current.textFieldValue.copy(
                    selection = TextRange(charPos)
                )
            )
        }
        // nanoTime yields a new value on each call, so the StateFlow emits again even when the
        // same line is requested twice.
        _scrollToCursorRequest.value = System.nanoTime()
    }

    fun jumpToSelection(startOffset: Int, endOffset: Int = startOffset) {
        val doc = getActiveDocument_2() ?: return
        val txt = doc.textFieldValue.text
        val startIdx = startOffset.coerceIn(0, txt.length)
        // A reversed pair collapses to a cursor. jumpToSelection(10, 4) selects 10..10.
        val endIdx = endOffset.coerceIn(startIdx, txt.length)

        updateActiveDocument { current ->
            current.copy(
                textFieldValue = current.textFieldValue.copy(
                    selection = TextRange(startIdx, endIdx)
                )
            )
        }
        _scrollToCursorRequest.value = System.nanoTime()
    }

    /**
     * Changing the language records no undo entry and does not refresh any open completions.
     */
    fun setDocumentLanguage(language: CodeLanguage) {
        updateActiveDocument { current ->
            current.copy(language = language)
        }
    }
}
