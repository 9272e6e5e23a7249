/*
 * Checks that the total given by JSch's init outlives a chunk count, so progress reads 4 of 10
 * bytes.
 */
package com.example.data.remote

import org.junit.Assert.assertEquals
import org.junit.Test

class DownloadProgressMonitorTest {
    @Test
    fun sizeFromJschStaysAfterEachChunk() {
        val manager = RemoteClientManager()
        // The monitor starts with a size of 0, so the 10 expected below can only come from init.
        val monitor = DownloadProgressMonitor(manager, "a.txt", 0L)
        monitor.init(0, "/a.txt", "a.txt", 10L)
        monitor.count(4L)
        assertEquals(TransferProgress("a.txt", false, 4L, 10L), manager.transferProgress.value)
    }
}
