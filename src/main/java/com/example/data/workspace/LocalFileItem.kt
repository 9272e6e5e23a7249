package com.example.data.workspace

// A single file or directory entry in the workspace.
data class LocalFileItem(
    val name: String,
    val absolutePath: String,
    val relativePath: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val lastModified: Long,
)
