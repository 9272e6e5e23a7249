/*
 * Computes search matches for captured text and find options, then publishes them only if the
 * active document and find state still equal that capture, so results from an outdated request are
 * dropped.
 */
package com.example.ui.viewmodel

import com.example.syntax.SyntaxHighlighter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Re-runs search match detection off the main thread and publishes the result
 * into [_findReplaceState], but only if the active document hasn't changed
 * underneath us while we were computing.
 */
internal suspend fun EditorViewModel.recomputeSearchMatches(
    debounce: Boolean,
    docId: String,
    text: String,
    query: String,
    caseSensitive: Boolean,
    useRegex: Boolean,
    prevIndex: Int
) {
    // When debouncing, waits 80 ms before matching, and the staleness check below still applies
    // afterwards.
    if (debounce) delay(80)
    val matches = withContext(Dispatchers.Default) {
        SyntaxHighlighter.findSearchMatches(text, query, caseSensitive, useRegex)
    }
    val currentDoc = findActiveDocument()
    val currentState = _findReplaceState.value
    if (
        currentDoc == null || currentDoc.id != docId ||
        currentDoc.textFieldValue.text != text ||
        !currentState.isVisible ||
        currentState.query != query ||
        currentState.caseSensitive != caseSensitive ||
        currentState.useRegex != useRegex
    ) {
        return
    }
    // Clamps the previous selection into range: prevIndex 7 with 3 matches becomes 2, and no
    // matches gives -1.
    val newActiveIndex = if (matches.isEmpty()) -1 else prevIndex.coerceIn(0, matches.lastIndex)
    _findReplaceState.update {
        it.copy(matches = matches, activeMatchIndex = newActiveIndex)
    }
}
