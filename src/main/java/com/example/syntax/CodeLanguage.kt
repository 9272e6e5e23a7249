/*
 * Describes one programming or markup language as plain data: how it is shown, which files it
 * matches by extension or exact name, its comment style, its keyword, type and constant word sets,
 * the string and annotation forms it allows, and text for a new file.
 */
package com.example.syntax

import androidx.compose.ui.graphics.Color

/**
 * Defaults let a definition state only what differs: comments are C-style with a "//" prefix,
 * single-quote strings are on, every other feature flag is off, and the word sets and file-name
 * list are empty.
 */
data class CodeLanguage(
    val id: String,
    val displayName: String,
    val shortBadge: String,
    val accentColor: Color,
    val category: LanguageCategory,
    val extensions: List<String>,
    val exactFileNames: List<String> = emptyList(),
    val lineCommentPrefix: String = "//",
    val commentSyntax: CommentSyntax = CommentSyntax.C_STYLE,
    val keywords: Set<String> = emptySet(),
    val types: Set<String> = emptySet(),
    val constants: Set<String> = emptySet(),
    val supportsBacktickStrings: Boolean = false,
    val supportsTripleQuotes: Boolean = false,
    val supportsSingleQuoteStrings: Boolean = true,
    val supportsAnnotations: Boolean = false,
    val isMarkup: Boolean = false,
    val isMarkdown: Boolean = false,
    val isStructuredConfig: Boolean = false,
    val starterTemplate: String = "",
)
