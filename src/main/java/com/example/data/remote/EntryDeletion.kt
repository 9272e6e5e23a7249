/*
 * Removes one remote file or directory, picking the directory or file call from the entry's
 * isDirectory flag, then relists the directory that held it. That directory is derived before the
 * connection work, so both the withConnectedRetry call and the refresh use the same path.
 */
package com.example.data.remote

/**
 * Delete a file or directory on the remote server.
 */
internal class EntryDeletion(
    private val entry: RemoteEntry,
    private val manager: RemoteClientManager,
) {
    suspend operator fun invoke(): Result<Unit> {
        // The parent is the text before the last slash. "/a/b.txt" gives "/a", while "/b.txt" or a
        // name with no slash gives an empty string that becomes "/".
        val currentDir = entry.fullPath.substringBeforeLast('/', missingDelimiterValue = "")
            .ifEmpty { "/" }
            .let(RemoteClientManager::normalizeRemotePath)
        return runCatching {
            manager.withConnectedRetry("Delete", currentDir) { entity ->
                when (RemoteProtocol.fromId(entity.protocol)) {
                    RemoteProtocol.SFTP -> {
                        val sftp = manager.sftpChannel ?: error("SFTP channel closed")
                        if (entry.isDirectory) sftp.rmdir(entry.fullPath)
                        else sftp.rm(entry.fullPath)
                    }
                    else -> {
                        val ftp = manager.ftpClient ?: error("FTP client closed")
                        val ok = if (entry.isDirectory) ftp.removeDirectory(entry.fullPath)
                                 else ftp.deleteFile(entry.fullPath)
                        // The FTP calls report failure by returning false, so that result is
                        // turned into an exception here.
                        if (!ok) error("Delete failed: ${ftp.replyString.trim()}")
                    }
                }
                manager.log(LogLevel.SUCCESS, "Deleted ${entry.fullPath}")
                manager._entries.value = manager.listDirectoryInternal(currentDir)
            }
        }.onFailure { manager.log(LogLevel.ERROR, "Delete failed: ${it.message}") }
    }
}
