/*
 * Reports JSch SFTP upload progress into the manager's transfer progress state by adding up the
 * byte counts JSch passes in.
 */
package com.example.data.remote

import com.jcraft.jsch.SftpProgressMonitor

internal class UploadProgressMonitor(
    private val manager: RemoteClientManager,
    private val remoteFileName: String,
    private val totalBytes: Long,
) : SftpProgressMonitor {
        /**
         * A running total, because count receives increments rather than totals.
         */
        var transferred = 0L
        /**
         * JSch's max is ignored; progress restarts at zero against the local file length.
         */
        override fun init(op: Int, src: String?, dest: String?, max: Long) {
            manager._transferProgress.value = TransferProgress(remoteFileName, true, 0, totalBytes)
        }

        override fun count(count: Long): Boolean {
            transferred += count
            manager._transferProgress.value = TransferProgress(remoteFileName, true, transferred, totalBytes)
            // Returning true lets JSch continue; false would cancel the transfer.
            return true
        }

        override fun end() = Unit
}
