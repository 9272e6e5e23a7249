/*
 * Delegates building command palette entries to CommandPaletteEngine.buildResults, passing the
 * query, mode, file and symbol snapshots, and the active document.
 */
package com.example.ui.viewmodel

import com.example.syntax.CommandPaletteEngine
import com.example.syntax.CommandPaletteEntry
import com.example.syntax.PaletteFileItem
import com.example.syntax.PaletteMode
import com.example.syntax.PaletteSymbol

/**
 * Arguments are forwarded unchanged and in order, so the result comes entirely from the engine.
 */
fun buildPaletteResults(
    query: String,
    currentMode: PaletteMode,
    filesSnapshot: List<PaletteFileItem>,
    symbolsSnapshot: List<PaletteSymbol>,
    activeDocId: String,
    activeDocText: String
): List<CommandPaletteEntry> {
    return CommandPaletteEngine.buildResults(
        query,
        currentMode,
        filesSnapshot,
        symbolsSnapshot,
        activeDocId,
        activeDocText
    )
}
