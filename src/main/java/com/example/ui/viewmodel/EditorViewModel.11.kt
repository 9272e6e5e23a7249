package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.EditorPreferencesRepository
import com.example.data.local.ThemeMode
import com.example.data.remote.ConnectionState
import com.example.data.remote.RemoteClientManager
import com.example.data.remote.RemoteEntry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Exposes remote file operations and editor preference setters; each remote action runs in
 * viewModelScope and brackets its call with the busy flag.
 */
class EditorViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val prefsRepo: EditorPreferencesRepository
    private val remoteClient: RemoteClientManager

    /**
     * Remote create actions read its current value once, when called, and do nothing unless it is
     * Connected.
     */
    val connectionState: StateFlow<ConnectionState>

    // UI State Flows
    private val _isRemoteBusy = MutableStateFlow(false)

    /**
     * Creates a file in the connected directory and, on success, opens the returned path on the
     * same server; a failure becomes a message instead.
     */
    fun createRemoteFile(fileName: String, language: com.example.syntax.CodeLanguage, includeStarterTemplate: Boolean) {
        // The Connected snapshot is taken before launching, so parentPath and server stay those
        // seen at call time even if the connection changes meanwhile.
        val state = connectionState.value
        if (state !is ConnectionState.Connected) return
        val trimmed = fileName.trim()
        // A name of only spaces trims to empty, so "  " creates nothing.
        if (trimmed.isEmpty()) return

        viewModelScope.launch {
            // Set true before the call and false only after whichever result handler applies has
            // run.
            _isRemoteBusy.value = true
            // Without the starter template the new file starts with empty content.
            val initialContent = if (includeStarterTemplate) language.starterTemplate else ""
            remoteClient.createEmptyFile(
                parentPath = state.currentPath,
                fileName = trimmed,
                initialContent = initialContent,
            )
                .onSuccess { newPath ->
                    openRemoteFileByPath(newPath, state.server)
                }
                .onFailure { e ->
                    emitMessage("Failed to create remote file: ${e.message}")
                }
            _isRemoteBusy.value = false
        }
    }

    fun createRemoteFolder(folderName: String) {
        val state = connectionState.value as? ConnectionState.Connected ?: return
        // Blank names are rejected here, and the name is trimmed only when passed on, so " src "
        // becomes "src".
        if (folderName.isBlank()) return

        viewModelScope.launch {
            _isRemoteBusy.value = true
            remoteClient.createDirectory(
                parentPath = state.currentPath,
                folderName = folderName.trim(),
            ).onFailure { e ->
                emitMessage("Failed to create folder: ${e.message}")
            }
            _isRemoteBusy.value = false
        }
    }

    fun renameRemoteEntry(entry: RemoteEntry, newName: String) {
        // Unlike folder creation, the new name goes to renameEntry as given, without trimming.
        if (newName.isBlank()) return
        viewModelScope.launch {
            _isRemoteBusy.value = true
            remoteClient.renameEntry(entry = entry, newName = newName).onFailure { e ->
                emitMessage("Rename failed: ${e.message}")
            }
            _isRemoteBusy.value = false
        }
    }

    fun deleteRemoteEntry(entry: RemoteEntry) {
        // Runs with no connection-state check; any failure comes back through onFailure as a
        // message.
        viewModelScope.launch {
            _isRemoteBusy.value = true
            remoteClient.deleteEntry(entry).onFailure { e ->
                emitMessage("Delete failed: ${e.message}")
            }
            _isRemoteBusy.value = false
        }
    }

    fun clearFtpLogs() {
        // Called directly, not inside a coroutine.
        remoteClient.clearLogs()
    }

    // Preferences Toggle Actions

    fun setThemeMode(mode: ThemeMode) = viewModelScope.launch { prefsRepo.setThemeMode(mode) }

    fun setDarkTheme(isDark: Boolean) = viewModelScope.launch { prefsRepo.setDarkTheme(isDark) }

    /**
     * currentlySystemDark defaults to null and is handed to the repository unchanged.
     */
    fun setSyntaxPalette(id: String, currentlySystemDark: Boolean? = null) =
        viewModelScope.launch { prefsRepo.setSyntaxPalette(id, currentlySystemDark) }

    /**
     * Each setter launches a coroutine and returns its Job, so callers can ignore it or wait for
     * the write.
     */
    fun setFontSize(sp: Int) = viewModelScope.launch { prefsRepo.setFontSize(sp) }
}
