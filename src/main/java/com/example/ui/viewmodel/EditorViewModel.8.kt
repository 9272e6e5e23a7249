/*
 * Runs a remote file browser for the editor. Each action starts a coroutine in viewModelScope,
 * calls RemoteClientManager and reports the outcome as a message through emitMessage. Refresh,
 * going up and opening a file read the current server and path from connectionState, and do
 * nothing unless it is Connected. _isRemoteBusy is raised around connect and directory listing
 * calls.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.FtpServerEntity
import com.example.data.local.ServerAndRecentRepository
import com.example.data.remote.ConnectionState
import com.example.data.remote.RemoteClientManager
import com.example.data.remote.RemoteEntry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private val serverRepo: ServerAndRecentRepository
    private val remoteClient: RemoteClientManager

    // ── Remote connection & browser state ────────────────────────────
    val connectionState: StateFlow<ConnectionState>

    /**
     * Set true before a connect or listing call and false after it returns. Disconnect never
     * touches it.
     */
    private val _isRemoteBusy = MutableStateFlow(false)
    fun connectToServer(server: FtpServerEntity) {
        viewModelScope.launch {
            _isRemoteBusy.value = true
            val result = remoteClient.connect(server)
            // Cleared before the result is checked, so both success and failure end the busy
            // state.
            _isRemoteBusy.value = false
            if (result.isSuccess) {
                // The server is recorded as connected in the repository only when the connection
                // succeeds.
                serverRepo.markServerConnected(server.id)
                emitMessage("Connected to ${server.name}")
            } else {
                result.exceptionOrNull()?.let { emitMessage("Connection failed: ${it.message}") }
            }
        }
    }

    fun disconnectRemote() {
        viewModelScope.launch {
            remoteClient.disconnect()
            emitMessage("Disconnected")
        }
    }

    fun refreshRemoteDirectory() {
        // Re-lists the current path. Returns at once, with no coroutine, when not Connected.
        val connected = connectionState.value as? ConnectionState.Connected ?: return
        viewModelScope.launch {
            _isRemoteBusy.value = true
            val result = remoteClient.listDirectory(connected.currentPath)
            // Only a failure is handled here. The listing value itself is not read in this method.
            result.exceptionOrNull()?.let { emitMessage("Refresh failed: ${it.message}") }
            _isRemoteBusy.value = false
        }
    }

    /**
     * Unlike refresh, this does not check the connection state before listing.
     */
    fun navigateRemoteTo(path: String) {
        viewModelScope.launch {
            _isRemoteBusy.value = true
            val result = remoteClient.listDirectory(path)
            result.exceptionOrNull()?.let { emitMessage("Could not open $path: ${it.message}") }
            _isRemoteBusy.value = false
        }
    }

    fun navigateRemoteUp() {
        val connected = connectionState.value as? ConnectionState.Connected ?: return
        navigateRemoteTo(RemoteClientManager.parentRemotePath(connected.currentPath))
    }

    fun openRemoteEntry(entry: RemoteEntry) {
        // Directories are browsed in place. Files open through openRemoteFileByPath with the
        // connected server, and only while Connected.
        if (entry.isDirectory) {
            navigateRemoteTo(entry.fullPath)
        } else {
            val connected = connectionState.value as? ConnectionState.Connected ?: return
            viewModelScope.launch {
                openRemoteFileByPath(entry.fullPath, connected.server)
            }
        }
    }

}
