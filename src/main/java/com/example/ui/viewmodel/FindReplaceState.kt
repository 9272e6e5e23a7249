/*
 * Immutable find/replace panel state, where an activeMatchIndex of -1 means no match is selected
 * and any other value indexes matches.
 */
package com.example.ui.viewmodel

data class FindReplaceState(
    val isVisible: Boolean = false,
    val query: String = "",
    val replacement: String = "",
    val caseSensitive: Boolean = false,
    val useRegex: Boolean = false,
    val matches: List<IntRange> = emptyList(),
    val activeMatchIndex: Int = -1
)
