package com.example.data.remote

// Snapshot of a single file transfer's progress.
data class TransferProgress(
    val fileName: String,
    val isUpload: Boolean,
    val bytesTransferred: Long,
    val totalBytes: Long
)
