/*
 * Uploads editor content and files picked on the device to the remote directory that is currently
 * connected, and reports each outcome through emitMessage. Both upload paths first read
 * connectionState and stop with a message unless it is Connected. The target directory then comes
 * from that snapshot's currentPath. Each path sets its own busy flow while its coroutine runs, and
 * each deletes the temporary staged copies it makes once the upload attempt ends.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.remote.ConnectionState
import com.example.data.remote.RemoteClientManager
import com.example.data.workspace.LocalWorkspaceRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    // Repositories & Clients
    private lateinit var workspaceRepo: LocalWorkspaceRepository
    private lateinit var remoteClient: RemoteClientManager
    /**
     * Set true only while the coroutine in uploadActiveDocumentToRemote runs, and reset in its
     * finally block so that a failure also clears it.
     */
    private lateinit var _isSavingOrSyncing: MutableStateFlow<Boolean>

    fun uploadActiveDocumentToRemote() {
        // With no active document there is nothing to upload, so the call returns without a
        // message.
        val activeDoc = getActiveDocument_2() ?: return
        val connected = connectionState.value as? ConnectionState.Connected
        if (connected == null) {
            emitMessage("Connect to an FTP server first to upload")
            return
        }
        viewModelScope.launch {
            _isSavingOrSyncing.value = true
            // Declared outside runCatching so that the finally block can still delete the temp
            // file when staging or uploading throws.
            var stagedFile: File? = null
            try {
                runCatching {
                    // Local documents are saved first and uploaded in place; others go through a staged temp file
                    val fileToUpload = if (activeDoc.localPath != null) {
                        workspaceRepo.writeTextFile(activeDoc.localPath, activeDoc.textFieldValue.text)
                        File(activeDoc.localPath)
                    } else {
                        stagedFile = workspaceRepo.stageTextForUpload(activeDoc.title, activeDoc.textFieldValue.text)
                        stagedFile
                    }
                    // getOrThrow turns a failed Result into an exception, so onFailure reports it
                    // like any other error.
                    remoteClient.uploadFile(fileToUpload, connected.currentPath, activeDoc.title).getOrThrow()
                    emitMessage("Uploaded ${activeDoc.title} to ${connected.currentPath}")
                }.onFailure {
                    emitMessage("Upload failed: ${it.message}")
                }
            } finally {
                runCatching { stagedFile?.delete() }
                _isSavingOrSyncing.value = false
            }
        }
    }

    // Remote State
    private lateinit var connectionState: StateFlow<ConnectionState>

    /**
     * Set true while uploadDeviceUrisToRemote works through its batch.
     */
    private lateinit var _isRemoteBusy: MutableStateFlow<Boolean>

    fun uploadDeviceUrisToRemote(uris: List<Uri>) {
        if (uris.isEmpty()) return
        val connected = connectionState.value as? ConnectionState.Connected
        if (connected == null) {
            emitMessage("Connect to an FTP server first to upload")
            return
        }
        viewModelScope.launch {
            _isRemoteBusy.value = true
            var successCount = 0
            for (uri in uris) {
                // A URI that can't be staged is reported and skipped, and the rest of the batch
                // still uploads.
                val staged = runCatching { workspaceRepo.stageUriForUpload(uri) }
                val (name, file) = staged.getOrNull() ?: run {
                    staged.exceptionOrNull()?.let { emitMessage("Could not read picked file: ${it.message}") }
                    continue
                }
                val uploadResult = remoteClient.uploadFile(file, connected.currentPath, name)
                if (uploadResult.isSuccess) {
                    successCount++
                } else {
                    emitMessage("Upload failed for $name: ${uploadResult.exceptionOrNull()?.message}")
                }
                // The staged copy is removed whether the upload succeeded or failed.
                runCatching { file.delete() }
            }
            if (successCount > 0) {
                // For example, 3 successes give "Uploaded 3 files to …". When every file fails, no
                // summary is sent, because each failure was already reported.
                val noun = if (successCount == 1) "1 file" else "$successCount files"
                emitMessage("Uploaded $noun to ${connected.currentPath}")
            }
            _isRemoteBusy.value = false
        }
    }
}
