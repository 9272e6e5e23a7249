/*
 * The FTP, FTPS and SFTP client behind the remote explorer.
 * SKELETON: the public surface only, so that callers compile; the remote issue fills it in.
 */
package com.example.data.remote

import com.example.data.local.FtpServerEntity
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RemoteClientManager {
    internal val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    internal val _entries = MutableStateFlow<List<RemoteEntry>>(emptyList())
    val entries: StateFlow<List<RemoteEntry>> = _entries.asStateFlow()
    private val _logs = MutableStateFlow<List<FtpLogEntry>>(emptyList())
    val logs: StateFlow<List<FtpLogEntry>> = _logs.asStateFlow()
    internal val _transferProgress = MutableStateFlow<TransferProgress?>(null)
    val transferProgress: StateFlow<TransferProgress?> = _transferProgress.asStateFlow()

    suspend fun connect(server: FtpServerEntity): Result<Unit> = TODO()
    suspend fun disconnect(): Unit = TODO()
    fun clearLogs() { _logs.value = emptyList() }
    suspend fun listDirectory(path: String): Result<List<RemoteEntry>> = TODO()
    suspend fun downloadFile(remotePath: String, destination: File): Result<File> = TODO()
    suspend fun uploadFile(localFile: File, remoteDirPath: String, remoteFileName: String): Result<String> = TODO()
    suspend fun renameEntry(entry: RemoteEntry, newName: String): Result<Unit> = TODO()
    suspend fun deleteEntry(entry: RemoteEntry): Result<Unit> = TODO()
    suspend fun createDirectory(parentPath: String, folderName: String): Result<Unit> = TODO()
    suspend fun createEmptyFile(parentPath: String, fileName: String, initialContent: String): Result<String> = TODO()
    suspend fun testConnection(server: FtpServerEntity): Result<String> = TODO()

    companion object {
        fun normalizeRemotePath(path: String): String = TODO()
        fun parentRemotePath(path: String): String = TODO()
        fun joinRemotePath(dir: String, name: String): String = TODO()
    }
}
