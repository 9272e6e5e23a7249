/*
 * Creates a file in the current local folder, optionally seeded with the language's starter
 * template. It then refreshes the listing and opens the new file, and any failure becomes a user
 * message.
 */
package com.example.ui.viewmodel

import com.example.syntax.CodeLanguage

internal suspend fun EditorViewModel.createLocalFile(
    includeStarterTemplate: Boolean,
    language: CodeLanguage,
    cleanName: String,
    ) {
    try {
        val template = if (includeStarterTemplate) language.starterTemplate else ""
        val activeLoc = _currentLocalPath.value
        val createdFile = workspaceRepo.createFile(activeLoc, cleanName, template)
        refreshLocalDirectory()
        openLocalFile(createdFile.absolutePath, language)
    } catch (ex: Throwable) {
        emitMessage("Failed to create file: ${ex.message}")
    }
}
