/*
 * Forwards Commons Net copy-stream callbacks during an FTP upload into the manager's transfer
 * progress state.
 */
package com.example.data.remote

import org.apache.commons.net.io.CopyStreamAdapter

internal class UploadCopyListener(
    private val manager: RemoteClientManager,
    private val remoteFileName: String,
    private val totalBytes: Long,
) : CopyStreamAdapter() {
        override fun bytesTransferred(totalBytesTransferred: Long, bytesTransferred: Int, streamSize: Long) {
            // The total is the local file length given by the caller; streamSize is ignored.
            manager._transferProgress.value = TransferProgress(remoteFileName, true, totalBytesTransferred, totalBytes)
        }
}
