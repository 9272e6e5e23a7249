/*
 * Turns every project file that is not already open locally into a command-palette file item, and
 * pulls symbols from each file's text preview. Both lists are returned as a pair, in the order the
 * repository lists the files.
 */
package com.example.ui.viewmodel

import com.example.syntax.CommandPaletteEngine
import com.example.syntax.LanguageRegistry
import com.example.syntax.PaletteFileItem
import com.example.syntax.PaletteSymbol

internal suspend fun EditorViewModel.loadCommandPalette(
    openLocalPaths: HashSet<String>,
    ): Pair<List<PaletteFileItem>, List<PaletteSymbol>> {
    val files = workspaceRepo.listAllProjectFiles()
    val items = mutableListOf<PaletteFileItem>()
    val symbols = mutableListOf<PaletteSymbol>()
    for (file in files) {
        // A skipped file gets neither an item nor symbols.
        if (file.absolutePath in openLocalPaths) {
            continue
        }
        // The language is guessed from the file name only.
        val lang = LanguageRegistry.detectForFilename(file.name)
        items.add(
            PaletteFileItem(
                name = file.name,
                relativePath = file.relativePath,
                sourceLabel = "Project File",
                language = lang,
                isOpenTab = false,
                localPath = file.absolutePath,
            ),
        )

        val previewText = workspaceRepo.readTextFilePreview(file.absolutePath)
        // A file with no readable preview still gets an item, but no symbols.
        if (previewText != null) {
            val fileSyms =
                CommandPaletteEngine.extractSymbols(
                    content = previewText,
                    language = lang,
                    fileName = file.name,
                    relativePath = file.relativePath,
                    localPath = file.absolutePath,
                )
            symbols.addAll(fileSyms)
        }
    }
    return items to symbols
}
