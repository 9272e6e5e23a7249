/*
 * Holds one open editor tab as an immutable snapshot: its current text and selection, its last
 * saved text, its origin, and undo and redo lists of earlier field values.
 */
package com.example.ui.viewmodel

import androidx.compose.ui.text.input.TextFieldValue
import com.example.syntax.CodeLanguage
import java.util.UUID

data class OpenDocument(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val textFieldValue: TextFieldValue,
    val savedText: String,
    val language: CodeLanguage,
    val source: DocumentSource,
    val localPath: String? = null,
    val remoteServerId: Long? = null,
    val remoteServerName: String? = null,
    val remotePath: String? = null,
    val safUri: String? = null,
    val undoStack: List<TextFieldValue> = emptyList(),
    val redoStack: List<TextFieldValue> = emptyList()
) {
    /**
     * Compares text only, so reverting edits back to the saved text clears it, and moving the
     * selection never sets it.
     */
    val isDirty: Boolean
        get() = textFieldValue.text != savedText

    val canUndo: Boolean
        get() = undoStack.isNotEmpty()

    val canRedo: Boolean
        get() = redoStack.isNotEmpty()
}
