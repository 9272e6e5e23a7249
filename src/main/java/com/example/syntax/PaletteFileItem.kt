/*
 * Describes a file entry; the open-tab flag defaults to false, and the document id, local path and
 * remote entry default to null.
 */
package com.example.syntax

import com.example.data.remote.RemoteEntry

data class PaletteFileItem(
    val name: String,
    val relativePath: String,
    val sourceLabel: String,
    val language: CodeLanguage,
    val isOpenTab: Boolean = false,
    val documentId: String? = null,
    val localPath: String? = null,
    val remoteEntry: RemoteEntry? = null
)
