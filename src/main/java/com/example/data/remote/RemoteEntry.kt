/*
 * Holds one listed remote file or directory; permissions default to empty.
 */
package com.example.data.remote

data class RemoteEntry(
    val name: String,
    val fullPath: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val modifiedAtMillis: Long,
    val permissions: String = "",
)
