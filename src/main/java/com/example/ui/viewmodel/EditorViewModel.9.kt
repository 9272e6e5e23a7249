/*
 * Keeps the editor's UI state in MutableStateFlows: open documents, the active document id, search
 * options and counters, the current local folder, the remote view mode, a busy flag and a one-shot
 * message. Remote files are downloaded into a per-server cache file, decoded as text, wrapped in
 * an OpenDocument, activated and recorded as recent files; image files are sent to a preview
 * instead. Transfers between the local workspace and the FTP server run in viewModelScope and
 * raise the busy flag around the network call. Every outcome is reported through the message flow,
 * which the UI resets with clearMessage.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.FtpServerEntity
import com.example.data.local.RecentFileEntity
import com.example.data.local.ServerAndRecentRepository
import com.example.data.remote.ConnectionState
import com.example.data.remote.RemoteClientManager
import com.example.data.remote.RemoteEntry
import com.example.data.workspace.LocalFileItem
import com.example.data.workspace.LocalWorkspaceRepository
import com.example.syntax.LanguageRegistry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.File

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getInstance(application)
    private val serverRepo = ServerAndRecentRepository(db)
    val workspaceRepo = LocalWorkspaceRepository(application)
    private val remoteClient = RemoteClientManager(application)

    // Connection State Flow from Remote Client Manager
    val connectionState: StateFlow<ConnectionState> = remoteClient.connectionState

    // Remote sub-view modes
    enum class RemoteViewMode {
        SAVED_FTP,
        REMOTE_BROWSER
    }

    /**
     * The active id names the id of an entry in the open-documents list, or is null when no
     * document is active.
     */
    private val _openDocuments = MutableStateFlow<List<OpenDocument>>(emptyList())
    private val _activeDocumentId = MutableStateFlow<String?>(null)
    // Documents and search engine
    private val _searchQuery = MutableStateFlow("")
    private val _replaceQuery = MutableStateFlow("")
    private val _matchCase = MutableStateFlow(false)
    private val _wholeWord = MutableStateFlow(false)
    private val _useRegex = MutableStateFlow(false)
    private val _currentMatchIndex = MutableStateFlow(0)
    private val _totalMatches = MutableStateFlow(0)

    // Workspace Explorer state tree
    val _currentLocalPath = MutableStateFlow(workspaceRepo.getRootWorkspace().absolutePath)
    private val _remoteViewMode = MutableStateFlow(RemoteViewMode.SAVED_FTP)

    /**
     * Set to true only while a download or upload is running, so the UI can show progress or block
     * repeated transfers.
     */
    private val _isRemoteBusy = MutableStateFlow(false)

    // Global messages such as success/errors
    private val _messageEvent = MutableStateFlow<String?>(null)

    /**
     * The id defaults to a random UUID and the timestamp to creation time, so two entries with the
     * same level, tag and message are still unequal.
     */
    data class LogcatEntryModel(
        val id: String = java.util.UUID.randomUUID().toString(),
        val timestamp: Long = System.currentTimeMillis(),
        val level: String,
        val tag: String,
        val message: String
    )

    /**
     * A StateFlow ignores a value equal to its current one, so the same text emitted twice without
     * clearMessage in between reaches collectors only once.
     */
    private fun emitMessage(message: String) {
        _messageEvent.value = message
    }

    fun clearMessage() {
        _messageEvent.value = null
    }

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    private suspend fun openRemoteFileByPath(remotePath: String, server: FtpServerEntity) {
        // A remote document is identified by source, server id and path, so opening the same file
        // again switches to its existing tab instead of downloading it again.
        val existingDoc = _openDocuments.value.find { 
            it.source == DocumentSource.REMOTE && 
            it.remoteServerId == server.id && 
            it.remotePath == remotePath 
        }
        if (existingDoc != null) {
            _activeDocumentId.value = existingDoc.id
            // Search counts belong to the active document, so they are recomputed after switching.
            recomputeSearchMatches()
            return
        }

        _isRemoteBusy.value = true
        val cacheFile = workspaceRepo.getRemoteCacheFile(server.id, remotePath)
        val downloadResult = remoteClient.downloadFile(remotePath, cacheFile)
        // The busy flag is cleared before the result is handled, so decoding and opening the file
        // happen while the UI is not marked busy.
        _isRemoteBusy.value = false
        downloadResult.onSuccess { downloaded ->
            val filename = downloaded.name
            if (LanguageRegistry.isImageFilename(filename)) {
                showImagePreview(filename, downloaded.absolutePath)
            } else {
                // If decoding fails, the error message is shown and the file is neither opened nor
                // added to recent files, because both steps follow the read inside this try.
                try {
                    val content = workspaceRepo.readTextFileChecked(downloaded)
                    val strategy = LanguageRegistry.detectForFilename(filename)
                    val newDoc = OpenDocument(
                        name = filename,
                        content = TextFieldValue(content),
                        lastSavedContent = content,
                        languageStrategy = strategy,
                        source = DocumentSource.REMOTE,
                        localCachePath = downloaded.absolutePath,
                        remoteServerId = server.id,
                        remoteServerName = server.name,
                        remotePath = remotePath
                    )
                    addAndActivateDocument(newDoc)

                    // Log into recent database
                    val recent = RecentFileEntity(
                        id = "remote:${server.id}:$remotePath",
                        name = filename,
                        source = "REMOTE",
                        remoteServerId = server.id,
                        remotePath = remotePath,
                        languageStrategyId = strategy.id
                    )
                    // The recent-file id is built from server and path, for example server 3 and
                    // "/www/a.txt" give "remote:3:/www/a.txt", so reopening the same file produces
                    // the same id.
                    serverRepo.recordRecentFile(recent)
                } catch (err: Throwable) {
                    emitMessage("Could not decode text file: ${err.message}")
                }
            }
        }.onFailure { err ->
            emitMessage("Download failed: ${err.message}")
        }
    }

    /**
     * Returns null when the name resolves to the base folder itself (such as "." or "") or leaves
     * it (such as "../x"). Path.startsWith compares whole path components, so "/ws2/f" is not
     * treated as inside "/ws".
     */
    private fun resolveInsideDirectory(baseDir: String, name: String): File? {
        val base = File(baseDir).canonicalFile
        val target = File(base, name).canonicalFile
        return if (target != base && target.toPath().startsWith(base.toPath())) target else null
    }

    fun downloadRemoteEntryToLocalWorkspace(entry: RemoteEntry) {
        if (entry.isDirectory) return
        // The destination is checked before the coroutine starts, so an invalid name only shows a
        // message and never sets the busy flag.
        val destFile = resolveInsideDirectory(_currentLocalPath.value, entry.name) ?: run {
            emitMessage("Download failed: invalid file name ${entry.name}")
            return
        }
        viewModelScope.launch {
            _isRemoteBusy.value = true
            val result = remoteClient.downloadFile(entry.fullPath, destFile)
            result.onSuccess {
                // Reloads the listing so the saved file appears in the current folder.
                refreshLocalDirectory()
                emitMessage("Saved ${entry.name} to Local Workspace")
            }.onFailure {
                emitMessage("Download failed: ${it.message}")
            }
            _isRemoteBusy.value = false
        }
    }

    fun uploadLocalFileToRemote(item: LocalFileItem) {
        if (item.isDirectory) return
        // The connection is read once at call time, so the upload goes to the remote folder that
        // was current when the user started it.
        val conn = connectionState.value as? ConnectionState.Connected ?: run {
            emitMessage("Connect to an FTP server first to upload")
            return
        }
        viewModelScope.launch {
            _isRemoteBusy.value = true
            val targetFile = File(item.absolutePath)
            val uploadResult = remoteClient.uploadFile(targetFile, conn.currentPath, item.name)
            uploadResult.onSuccess {
                emitMessage("Uploaded ${item.name} to ${conn.currentPath}")
            }.onFailure {
                emitMessage("Upload failed: ${it.message}")
            }
            _isRemoteBusy.value = false
        }
    }
}
