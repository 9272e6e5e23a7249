/*
 * Per-tab display data; isDirty is a stored value, not recomputed from any text.
 */
package com.example.ui.viewmodel

import com.example.syntax.CodeLanguage

data class TabHeaderItem(
    val id: String,
    val title: String,
    val language: CodeLanguage,
    val source: DocumentSource,
    val isDirty: Boolean
)
