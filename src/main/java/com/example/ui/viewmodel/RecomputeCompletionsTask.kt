/*
 * Computes code completions off the main thread after a short typing debounce. It publishes them
 * only if the active document still has the same id, text and cursor.
 */
package com.example.ui.viewmodel

import com.example.syntax.CodeCompleter
import com.example.syntax.CodeLanguage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.recomputeCompletions(
    forceShow: Boolean,
    docId: String,
    text: String,
    cursor: Int,
    lang: CodeLanguage,
    ) {
    if (!forceShow) {
        delay(95L) // Debounce typing unless completion is forced
    }
    // The suggestion work runs on the Default dispatcher, so the caller's thread is not blocked.
    val suggestions = withContext(Dispatchers.Default) {
        CodeCompleter.suggest(text, cursor, lang, forceShow)
    }
    // Drop the result if the document, text or cursor changed meanwhile
    val currentDoc = findActiveDocument()
    if (currentDoc?.id != docId ||
        currentDoc?.textFieldValue?.text != text ||
        currentDoc?.textFieldValue?.selection?.start != cursor
    ) {
        return
    }
    _completionContext.value = suggestions
}
