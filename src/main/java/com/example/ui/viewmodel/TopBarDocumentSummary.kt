/*
 * Top-bar summary of one document; the remote name and path may be null, and isDirty is stored,
 * not recomputed.
 */
package com.example.ui.viewmodel

import com.example.syntax.CodeLanguage

data class TopBarDocumentSummary(
    val id: String,
    val title: String,
    val language: CodeLanguage,
    val source: DocumentSource,
    val remoteServerName: String?,
    val remotePath: String?,
    val isDirty: Boolean
)
