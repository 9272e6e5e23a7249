/*
 * Downloads one remote file to a local File over SFTP or FTP inside the manager's connection-retry
 * wrapper. downloadRemoteFile runs the work, clears the shared transfer progress afterwards
 * whatever the outcome, and logs any failure. downloadOnConnection does the protocol-specific copy
 * and reports progress through a monitor or listener.
 */
package com.example.data.remote

import com.example.data.local.FtpServerEntity
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

internal suspend fun downloadRemoteFile(
    manager: RemoteClientManager,
    remotePath: String,
    destination: File,
): Result<File> {
    // For /a/b.txt this gives b.txt; a path with no slash is used whole.
    val fileName = remotePath.substringAfterLast('/')
    val parentRemote = RemoteClientManager.parentRemotePath(remotePath)
    val result = runCatching {
        manager.withConnectedRetry(
            operation = "Download",
            retryPath = manager.currentRemotePath,
        ) { entity ->
            downloadOnConnection(manager, destination, entity, remotePath, parentRemote, fileName)
        }
    }
    // Runs after both success and failure, so the progress indicator never stays on an aborted
    // transfer.
    manager._transferProgress.value = null
    result.exceptionOrNull()?.let { throwable ->
        manager.log(LogLevel.ERROR, "Download error: ${throwable.message}")
    }
    return result
}

private fun downloadOnConnection(
    manager: RemoteClientManager,
    destination: File,
    entity: FtpServerEntity,
    remotePath: String,
    parentRemote: String,
    fileName: String,
): File {
    // Creates missing local folders so that FileOutputStream below can open the file.
    destination.parentFile?.mkdirs()
    // Starts with zero totals; the SFTP monitor or the FTP listener updates it as bytes arrive.
    manager._transferProgress.value = TransferProgress(
        fileName = fileName,
        isUpload = false,
        bytesTransferred = 0,
        totalBytes = 0,
    )
    when (RemoteProtocol.fromId(entity.protocol)) {
        RemoteProtocol.SFTP -> {
            val sftp = manager.sftpChannel ?: throw IllegalStateException("SFTP channel closed")
            // If lstat fails, the size falls back to 0, so the monitor has no known total.
            val downloadSize = runCatching { sftp.lstat(remotePath) }.getOrNull()?.size ?: 0L
            sftp.get(
                remotePath,
                destination.absolutePath,
                DownloadProgressMonitor(manager, fileName, downloadSize),
            )
        }
        else -> {
            val client = manager.ftpClient ?: throw IllegalStateException("FTP client closed")
            manager.applyFtpTransferMode(client, entity)
            client.copyStreamListener = TransferCopyListener(manager, fileName)
            try {
                BufferedOutputStream(FileOutputStream(destination), 32 * 1024).use { output ->
                    val success = if (client.changeWorkingDirectory(parentRemote)) {
                        // When the parent folder can be entered, the bare name is fetched;
                        // otherwise the full path is used.
                        client.retrieveFile(fileName, output)
                    } else {
                        client.retrieveFile(remotePath, output)
                    }
                    output.flush()
                    if (!success) {
                        throw IllegalStateException("Download failed: ${client.replyString.trim()}")
                    }
                }
            } finally {
                // Cleared in finally so that later transfers on this client don't report through
                // this download's listener.
                client.copyStreamListener = null
            }
        }
    }
    // destination.length() reports the bytes actually written locally.
    manager.log(LogLevel.SUCCESS, "Downloaded $remotePath (${destination.length()} bytes)")
    return destination
}
