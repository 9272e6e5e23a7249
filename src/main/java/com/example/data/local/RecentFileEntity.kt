/*
 * Room row for one recently opened file, keyed by fileKey.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * lastOpenedAt defaults to the moment the object is built, so a fresh entry sorts first in the
 * newest-first query.
 */
@Entity(tableName = "recent_files")
data class RecentFileEntity(
    @PrimaryKey val fileKey: String,
    val displayName: String,
    val sourceType: String,
    val localPath: String? = null,
    val serverId: Long? = null,
    val remotePath: String? = null,
    val safUri: String? = null,
    val languageId: String = "plaintext",
    val lastOpenedAt: Long = System.currentTimeMillis()
)
