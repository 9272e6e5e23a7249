/*
 * Handles local workspace actions for an editor. These actions create, rename and delete files and
 * folders under the current local path, and keep the open-document list and the active document in
 * line with the disk. Each action runs in viewModelScope and calls the workspace repository first.
 * It then refreshes the directory listing and updates the in-memory buffers. Any thrown error goes
 * to emitMessage instead of escaping the coroutine.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.ServerAndRecentRepository
import com.example.data.workspace.LocalFileItem
import com.example.data.workspace.LocalWorkspaceRepository
import com.example.syntax.LanguageRegistry
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private val serverRepo = ServerAndRecentRepository(application)
    private val workspaceRepo = LocalWorkspaceRepository(application)

    // --- STATE FLOWS ---
    private val _currentLocalPath = MutableStateFlow(workspaceRepo.getWorkspaceDir())

    /**
     * Open buffers. Rename and delete match them by localPath, so a document whose localPath is
     * null is never changed or closed by these actions.
     */
    private val _openDocuments = MutableStateFlow<List<OpenDocument>>(emptyList())

    /**
     * Id of the focused document, or null when nothing is focused.
     */
    private val _activeDocumentId = MutableStateFlow<String?>(null)

    // --- LOCAL FS OPERATIONS ---
    fun createLocalFolder(folderName: String) {
        // The trimmed name is what gets created, and a blank name returns before any coroutine
        // starts.
        val trimmed = folderName.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            try {
                workspaceRepo.createDirectory(_currentLocalPath.value, trimmed)
                refreshLocalDirectory()
            } catch (ex: Throwable) {
                emitMessage("Failed to create folder: ${ex.message}")
            }
        }
    }

    fun renameLocalItem(item: LocalFileItem, newName: String) {
        if (newName.isBlank()) return
        viewModelScope.launch {
            try {
                val renamedFile = workspaceRepo.renameFile(item.absolutePath, newName)
                refreshLocalDirectory()
                
                // If the file was open in a buffer, update its name, local path & syntax
                _openDocuments.update { docs ->
                    docs.map { doc ->
                        if (doc.localPath == item.absolutePath) {
                            // The syntax language is detected again from the new name, so renaming
                            // a.txt to a.kt can change the highlighting.
                            doc.copy(
                                name = renamedFile.name,
                                localPath = renamedFile.absolutePath,
                                syntaxLanguage = LanguageRegistry.detectForFilename(renamedFile.name)
                            )
                        } else doc
                    }
                }
            } catch (ex: Throwable) {
                emitMessage("Rename failed: ${ex.message}")
            }
        }
    }

    fun deleteLocalItem(item: LocalFileItem) {
        viewModelScope.launch {
            try {
                workspaceRepo.deleteRecursively(item.absolutePath)
                refreshLocalDirectory()
                
                // Close any opened documents that belong to this file/folder
                val docsInvolved = _openDocuments.value.filter { doc ->
                    doc.localPath == item.absolutePath || (item.isDirectory && doc.localPath?.startsWith(item.absolutePath + File.separator) == true)
                }
                // The separator suffix lets a deleted folder /w/src close /w/src/a.kt but not a
                // sibling /w/src2/b.kt.
                if (docsInvolved.isNotEmpty()) {
                    val idsToClose = docsInvolved.map { it.id }.toSet()
                    _openDocuments.update { docs -> docs.filter { it.id !in idsToClose } }
                    if (_activeDocumentId.value in idsToClose) {
                        // Focus moves to the last document still open, or becomes null when no
                        // documents remain.
                        _activeDocumentId.value = _openDocuments.value.lastOrNull()?.id
                    }
                }

                // Remove the item from the recent files list
                serverRepo.removeRecentFile("local:${item.absolutePath}")
            } catch (ex: Throwable) {
                emitMessage("Delete failed: ${ex.message}")
            }
        }
    }

}
