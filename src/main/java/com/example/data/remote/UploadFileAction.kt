/*
 * Uploads one local file into a remote directory over the connected server's protocol, publishing
 * progress and logging the outcome. invoke normalizes the directory, joins the target path and
 * checks the local file. It then runs the transfer inside the manager's withConnectedRetry, which
 * supplies the server. uploadToServer starts progress at zero and sends the file over SFTP or FTP
 * with a progress listener. It logs success and reloads the listing when the upload went into the
 * directory being shown. invoke resets progress to null once the attempt ends, whether it
 * succeeded or failed.
 */
package com.example.data.remote

import com.example.data.local.FtpServerEntity
import com.jcraft.jsch.ChannelSftp
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class UploadFileAction(
    private val remoteDirPath: String,
    private val remoteFileName: String,
    private val localFile: File,
    private val manager: RemoteClientManager,
) {
        suspend operator fun invoke(scope: CoroutineScope): Result<String> {
            val normalizedDir = RemoteClientManager.normalizeRemotePath(remoteDirPath)
            val remotePath = RemoteClientManager.joinRemotePath(normalizedDir, remoteFileName)
            val attempt = Result.runCatching {
                // A missing path or a directory fails here, before any connection is used, and
                // becomes the Result's failure.
                check(localFile.exists() && localFile.isFile) { "Local file not found: ${localFile.name}" }
                val totalBytes = localFile.length()
                manager.withConnectedRetry("Upload", normalizedDir) { server ->
                    uploadToServer(manager, remoteFileName, totalBytes, localFile, remotePath, normalizedDir, scope, server)
                }
            }
            // This runs after both success and failure, so a finished or failed upload does not
            // leave a progress value behind.
            manager._transferProgress.value = null
            attempt.onFailure { e -> manager.log(LogLevel.ERROR, "Upload error: ${e.message}") }
            return attempt
        }

        companion object {
            private fun uploadToServer(
                manager: RemoteClientManager,
                remoteFileName: String,
                totalBytes: Long,
                localFile: File,
                remotePath: String,
                normalizedDir: String,
                scope: CoroutineScope,
                server: FtpServerEntity,
            ): String {
                manager._transferProgress.value = TransferProgress(remoteFileName, true, 0, totalBytes)
                when (RemoteProtocol.fromId(server.protocol)) {
                    RemoteProtocol.SFTP -> {
                        // A null channel throws IllegalStateException instead of attempting the
                        // put.
                        val channel = manager.sftpChannel ?: error("SFTP channel closed")
                        channel.put(
                            localFile.absolutePath,
                            remotePath,
                            UploadProgressMonitor(manager, remoteFileName, totalBytes),
                            ChannelSftp.OVERWRITE,
                        )
                    }
                    else -> {
                        val client = manager.ftpClient ?: error("FTP client closed")
                        manager.applyFtpTransferMode(client, server)
                        client.copyStreamListener = UploadCopyListener(manager, remoteFileName, totalBytes)
                        try {
                            // The 32 KiB buffer wraps only the local read. use closes the file
                            // stream even if storeFile throws.
                            localFile.inputStream().buffered(32768).use { input ->
                                val stored = if (client.changeWorkingDirectory(normalizedDir)) {
                                    client.storeFile(remoteFileName, input)
                                } else {
                                    client.storeFile(remotePath, input)
                                }
                                // storeFile signals failure by returning false, so it is turned
                                // into an exception that carries the server's reply text.
                                if (!stored) error("Upload failed: ${client.replyString.trim()}")
                            }
                        } finally {
                            // The listener is detached so later transfers on the same client do
                            // not report progress under this file name.
                            client.copyStreamListener = null
                        }
                    }
                }
                manager.log(LogLevel.SUCCESS, "Uploaded $remoteFileName -> $remotePath ($totalBytes bytes)")
                // Any state other than Connected gives null, which skips the refresh.
                val currentPath = (manager._connectionState.value as? ConnectionState.Connected)?.currentPath
                // A failed reload is swallowed and keeps the previous entries; it does not fail
                // the upload.
                if (currentPath != null && normalizedDir == currentPath) {
                    // Refresh the listing when the upload landed in the directory being shown
                    runCatching { manager.listDirectoryInternal(currentPath) }
                        .onSuccess { manager._entries.value = it }
                }
                return remotePath
            }
        }
}
