/*
 * Writes a new file holding the given text into a parent directory on the connected server, and
 * returns its full path in a Result. Inside the block given to withConnectedRetry, the entity's
 * protocol chooses between an SFTP put and an FTP store. On success, the parent is relisted into
 * the manager's entries. Any exception, including the explicit error calls, becomes a logged
 * failure.
 */
package com.example.data.remote

import com.jcraft.jsch.ChannelSftp

/**
 * Create a new file (with optional initial content) under [parentPath]
 * on the remote server. Works for both SFTP and FTP.
 *
 * Returns the full remote path of the new file on success.
 */
internal class FileCreation(
    private val parentPath: String,
    private val fileName: String,
    private val initialContent: String,
    private val manager: RemoteClientManager,
) {
    suspend operator fun invoke(): Result<String> {
        val safeParent = RemoteClientManager.normalizeRemotePath(parentPath)
        return runCatching {
            val safeName = fileName.trim()
            val newPath = RemoteClientManager.joinRemotePath(safeParent, safeName)
            // Empty content yields zero bytes, so an empty file is created.
            val bytes = initialContent.toByteArray(Charsets.UTF_8)
            manager.withConnectedRetry("Create file", safeParent) { entity ->
                when (RemoteProtocol.fromId(entity.protocol)) {
                    RemoteProtocol.SFTP -> {
                        val sftp = manager.sftpChannel ?: error("SFTP channel closed")
                        // OVERWRITE replaces any existing file at newPath instead of failing.
                        bytes.inputStream().use { sftp.put(it, newPath, ChannelSftp.OVERWRITE) }
                    }
                    else -> {
                        val ftp = manager.ftpClient ?: error("FTP client closed")
                        manager.applyFtpTransferMode(ftp, entity)
                        // Store by bare name when the working directory could be
                        // changed, otherwise by full path.
                        val cwdChanged = ftp.changeWorkingDirectory(safeParent)
                        bytes.inputStream().use { input ->
                            val ok = if (cwdChanged) ftp.storeFile(safeName, input)
                                     else ftp.storeFile(newPath, input)
                            // storeFile signals failure by returning false, so the server reply is
                            // raised as an error.
                            if (!ok) error("Create file failed: ${ftp.replyString.trim()}")
                        }
                    }
                }
                manager.log(LogLevel.SUCCESS, "Created remote file $newPath")
                manager._entries.value = manager.listDirectoryInternal(safeParent)
                // On success, the joined path becomes the Result value.
                newPath
            }
        }.onFailure { manager.log(LogLevel.ERROR, "Create file failed: ${it.message}") }
    }
}
