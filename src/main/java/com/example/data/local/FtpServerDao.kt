/*
 * Room DAO for saved FTP server rows, offering a live Flow of the list plus suspending insert,
 * lookup, update, delete and last-connected writes.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FtpServerDao {
    /**
     * Rows are sorted by most recent connection first, and rows with equal timestamps are ordered
     * by name.
     */
    @Query("SELECT * FROM ftp_servers ORDER BY lastConnectedAt DESC, name ASC")
    fun observeServers(): Flow<List<FtpServerEntity>>

    /**
     * With REPLACE, inserting an existing id overwrites that row, and the returned Long is the row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertServer(server: FtpServerEntity): Long

    @Query("SELECT * FROM ftp_servers WHERE id = :id LIMIT 1")
    suspend fun getServerById(id: Long): FtpServerEntity?

    @Update
    suspend fun updateServer(server: FtpServerEntity)

    @Query("DELETE FROM ftp_servers WHERE id = :id")
    suspend fun deleteServerById(id: Long)

    @Query("UPDATE ftp_servers SET lastConnectedAt = :timestamp WHERE id = :id")
    suspend fun updateLastConnected(id: Long, timestamp: Long)
}
