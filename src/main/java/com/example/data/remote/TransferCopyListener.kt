/*
 * Publishes each commons-net copy callback as a TransferProgress for the named file in the
 * manager's shared progress state.
 */
package com.example.data.remote

import org.apache.commons.net.io.CopyStreamAdapter

/**
 * Mirror FTP byte-counting callbacks into the public [TransferProgress] flow.
 */
internal class TransferCopyListener(
    private val manager: RemoteClientManager,
    private val fileName: String,
) : CopyStreamAdapter() {
    /**
     * totalBytesTransferred is already the running total. A negative streamSize, reported when the
     * size is unknown, becomes 0.
     */
    override fun bytesTransferred(totalBytesTransferred: Long, bytesTransferred: Int, streamSize: Long) {
        manager._transferProgress.value = TransferProgress(
            fileName,
            false,
            totalBytesTransferred,
            streamSize.coerceAtLeast(0L),
        )
    }
}
