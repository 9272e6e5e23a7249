/*
 * Renames a remote entry within its own folder over SFTP or FTP, then reloads the manager's
 * entries from that folder. Failures, including an FTP rename that returns false, come back as a
 * failed Result and are logged.
 */
package com.example.data.remote

internal suspend fun renameRemoteEntry(
    manager: RemoteClientManager,
    entry: RemoteEntry,
    newName: String,
): Result<Unit> {
    // For /docs/a.txt the parent is /docs; for a.txt or /a.txt the empty result becomes /.
    val parent = entry.fullPath.substringBeforeLast('/', "")
        .ifEmpty { "/" }
        .let { RemoteClientManager.normalizeRemotePath(it) }
    val result = runCatching {
        // The path uses the trimmed name, while the success log below prints newName as given.
        val newPath = RemoteClientManager.joinRemotePath(parent, newName.trim())
        manager.withConnectedRetry(operation = "Rename", retryPath = parent) { entity ->
            when (RemoteProtocol.fromId(entity.protocol)) {
                RemoteProtocol.SFTP -> {
                    val sftp = manager.sftpChannel ?: throw IllegalStateException("SFTP channel closed")
                    sftp.rename(entry.fullPath, newPath)
                }
                else -> {
                    val client = manager.ftpClient ?: throw IllegalStateException("FTP client closed")
                    val ok = client.rename(entry.fullPath, newPath)
                    if (!ok) {
                        throw IllegalStateException("Rename failed: ${client.replyString.trim()}")
                    }
                }
            }
            manager.log(LogLevel.SUCCESS, "Renamed ${entry.name} -> $newName")
            // The reload runs inside the retry block, so a listing error fails the result even
            // after the rename itself succeeded.
            manager._entries.value = manager.listDirectoryInternal(parent)
        }
    }
    result.exceptionOrNull()?.let { throwable ->
        manager.log(LogLevel.ERROR, "Rename failed: ${throwable.message}")
    }
    return result
}
