/*
 * Turns JSch SFTP transfer callbacks into TransferProgress values written to the manager's shared
 * progress state.
 */
package com.example.data.remote

import com.jcraft.jsch.SftpProgressMonitor

/**
 * Bridge JSch's progress monitor into the public [TransferProgress] flow.
 */
internal class DownloadProgressMonitor(
    private val manager: RemoteClientManager,
    private val fileName: String,
    private var total: Long,
) : SftpProgressMonitor {
    var transferred = 0L

    override fun init(op: Int, src: String, dest: String, max: Long) {
        // Uses JSch's max as the size, falling back to total when max is zero or negative; later
        // updates use the same size.
        if (max > 0L) total = max
        manager._transferProgress.value = TransferProgress(fileName, false, 0L, total)
    }

    override fun count(count: Long): Boolean {
        transferred += count
        manager._transferProgress.value = TransferProgress(fileName, false, transferred, total)
        // Returning true tells JSch to keep transferring.
        return true
    }

    override fun end() = Unit
}
