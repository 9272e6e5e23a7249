/*
 * Immutable palette UI snapshot; defaults describe a hidden palette with an empty query, ALL mode,
 * no indexing and no results.
 */
package com.example.ui.viewmodel

import com.example.syntax.CommandPaletteEntry
import com.example.syntax.PaletteMode

data class CommandPaletteState(
    val isVisible: Boolean = false,
    val query: String = "",
    val selectedMode: PaletteMode = PaletteMode.ALL,
    val isIndexing: Boolean = false,
    val results: List<CommandPaletteEntry> = emptyList()
)
