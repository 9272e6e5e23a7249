/*
 * Creates one folder inside a parent directory on the connected server and returns the outcome as
 * a Result, logging success or failure through the manager. The work runs in the block given to
 * the manager's withConnectedRetry. That block gets the connection entity, whose protocol selects
 * either the SFTP channel or the FTP client. It ends by relisting the parent into the manager's
 * entries.
 */
package com.example.data.remote

/**
 * Create a folder under [parentPath] on the remote server. Works for both SFTP and FTP.
 */
internal class DirectoryCreation(
    private val parentPath: String,
    private val folderName: String,
    private val manager: RemoteClientManager,
) {
    suspend operator fun invoke(): Result<Unit> {
        val safeParent = RemoteClientManager.normalizeRemotePath(parentPath)
        return runCatching {
            // Surrounding spaces are dropped, so " logs " becomes "logs".
            val newPath = RemoteClientManager.joinRemotePath(safeParent, folderName.trim())
            manager.withConnectedRetry("Create folder", safeParent) { entity ->
                when (RemoteProtocol.fromId(entity.protocol)) {
                    RemoteProtocol.SFTP -> {
                        val sftp = manager.sftpChannel ?: error("SFTP channel closed")
                        sftp.mkdir(newPath)
                    }
                    else -> {
                        val ftp = manager.ftpClient ?: error("FTP client closed")
                        // makeDirectory reports failure by returning false rather than throwing,
                        // so the server reply is raised as an error to fail the Result.
                        if (!ftp.makeDirectory(newPath)) {
                            error("MKD failed: ${ftp.replyString.trim()}")
                        }
                    }
                }
                manager.log(LogLevel.SUCCESS, "Created remote folder $newPath")
                manager._entries.value = manager.listDirectoryInternal(safeParent)
                Unit
            }
        }.onFailure { manager.log(LogLevel.ERROR, "Create folder failed: ${it.message}") }
    }
}
