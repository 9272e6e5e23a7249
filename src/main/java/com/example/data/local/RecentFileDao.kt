/*
 * Room access to recent_files: a live list ordered newest first, plus writes by fileKey.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecentFileDao {
    @Query("SELECT * FROM recent_files ORDER BY lastOpenedAt DESC")
    fun observeRecentFiles(): Flow<List<RecentFileEntity>>

    /**
     * REPLACE makes an insert with an existing fileKey overwrite that row instead of failing, so
     * reopening a file refreshes its entry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRecentFile(file: RecentFileEntity)

    @Query("DELETE FROM recent_files WHERE fileKey = :key")
    suspend fun deleteRecentFile(key: String)

    @Query("DELETE FROM recent_files")
    suspend fun clearAll()
}
