/*
 * Saves the editor's active document by branching on where it came from. Local files are written
 * through the workspace repository and the directory listing is refreshed. SAF documents are
 * written to their parsed Uri. Remote documents are first written to a cache file, then uploaded
 * once a connection to the document's own server is ensured. Each branch copies the saved text
 * into the document's content and emits a message. Any thrown failure becomes a "Save failed"
 * message, and the saving flag stays set for the whole coroutine.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.ServerAndRecentRepository
import com.example.data.remote.ConnectionState
import com.example.data.remote.RemoteClientManager
import com.example.data.workspace.LocalWorkspaceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.io.File

// The saveActiveDocument operation writes the active document to its local, SAF or remote
// source and reports the result.
// Members used here that are declared in the rest of the class:
//   val connectionState: StateFlow<ConnectionState>
//   val activeDocument_2: OpenDocument?
//   fun refreshLocalDirectory()
//   fun toggleFindReplace(forceVisible: Boolean? = null)
//   private fun updateDocumentById(docId: String, transform: (OpenDocument) -> OpenDocument)
//   fun emitMessage(message: String)
class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getInstance(application)
    private val serverRepo: ServerAndRecentRepository = ServerAndRecentRepository(db.recentDao(), db.serverDao())
    private val workspaceRepo: LocalWorkspaceRepository = LocalWorkspaceRepository(application)
    private val remoteClient: RemoteClientManager = RemoteClientManager(serverRepo)

    private val _isSavingOrSyncing = MutableStateFlow(false)

    // --- Save & Sync Actions ---

    fun saveActiveDocument() {
        // With no active document the method returns before launching, so the saving flag is never
        // touched.
        val doc = activeDocument_2 ?: return
        viewModelScope.launch {
            _isSavingOrSyncing.value = true
            try {
                // The text comes from the document captured before the coroutine started, not from
                // state read again at this point.
                val textToSave = doc.textFieldValue.text
                when (doc.source) {
                    DocumentSource.LOCAL -> {
                        // Missing fields throw IllegalStateException, which the catch below turns
                        // into the failure message.
                        val path = doc.localPath ?: throw IllegalStateException("Missing local path")
                        workspaceRepo.writeTextFile(path, textToSave)
                        // Content is updated only after the write returns, so a failed write
                        // leaves the previous content in place.
                        updateDocumentById(doc.id) { it.copy(content = textToSave) }
                        refreshLocalDirectory()
                        emitMessage("Saved ${doc.title}")
                    }
                    DocumentSource.SAF -> {
                        val uriStr = doc.safUri ?: throw IllegalStateException("Missing file Uri")
                        val uri = Uri.parse(uriStr)
                        workspaceRepo.writeUriText(uri, textToSave)
                        updateDocumentById(doc.id) { it.copy(content = textToSave) }
                        emitMessage("Saved ${doc.title}")
                    }
                    DocumentSource.REMOTE -> {
                        // A remote document needs all three of cache path, remote path and server
                        // id; any one missing aborts before anything is written.
                        val cacheFilePath = doc.localPath ?: throw IllegalStateException("Missing cache file")
                        val remotePathStr = doc.remotePath ?: throw IllegalStateException("Missing remote path")
                        val serverId: Long = doc.remoteServerId ?: throw IllegalStateException("Missing server ID")

                        // Save to local cache file first
                        workspaceRepo.writeTextFile(cacheFilePath, textToSave)

                        // Connect unless already connected to this document's server
                        val currentConnection = connectionState.value
                        // Connects when disconnected or connected elsewhere; for example, a
                        // connection to server 3 while the document belongs to server 5 triggers a
                        // connect to server 5.
                        if (currentConnection !is ConnectionState.Connected || currentConnection.server.id != serverId) {
                            val serverEntity = serverRepo.getServer(serverId) ?: throw IllegalStateException("Remote server not found")
                            // getOrThrow turns a failed Result into an exception, so the upload
                            // below is skipped.
                            remoteClient.connect(serverEntity).getOrThrow()
                        }

                        // Upload back to server
                        val remoteDir = RemoteClientManager.parentRemotePath(remotePathStr)
                        // For "/docs/notes.txt" this gives "notes.txt"; a path with no '/' yields
                        // the whole string.
                        val remoteFileName = remotePathStr.substringAfterLast('/')
                        // Uploads the cache file written above, which is why that write must come
                        // first.
                        remoteClient.uploadFile(File(cacheFilePath), remoteDir, remoteFileName).getOrThrow()

                        updateDocumentById(doc.id) { it.copy(content = textToSave) }
                        emitMessage("Saved & uploaded ${doc.title} to FTP")
                    }
                }
            } catch (e: Throwable) {
                emitMessage("Save failed: ${e.message}")
            } finally {
                // Runs after success or failure, so the flag never stays true.
                _isSavingOrSyncing.value = false
            }
        }
    }

}
