/*
 * Describes one suggestion: shown label, inserted text, kind and optional detail.
 */
package com.example.syntax

data class CompletionItem(
    val label: String,
    val insertText: String,
    val cursorBackOffset: Int = 0, // chars to move cursor back after insertion
    val kind: CompletionKind,
    val detail: String = "",
)
