/*
 * Wraps both DAOs, exposing their lists as Flows and forwarding writes.
 */
package com.example.data.local

import kotlinx.coroutines.flow.Flow

class ServerAndRecentRepository(
    private val serverDao: FtpServerDao,
    private val recentDao: RecentFileDao
) {
    val servers: Flow<List<FtpServerEntity>> = serverDao.observeServers()
    val recentFiles: Flow<List<RecentFileEntity>> = recentDao.observeRecentFiles()

    /**
     * Id 0 means unsaved, so the row is inserted and its generated id returned; otherwise it is
     * updated and its own id returned, e.g. 5 yields 5.
     */
    suspend fun saveServer(server: FtpServerEntity): Long {
        return if (server.id == 0L) {
            serverDao.insertServer(server)
        } else {
            serverDao.updateServer(server)
            server.id
        }
    }

    suspend fun getServer(id: Long): FtpServerEntity? = serverDao.getServerById(id)

    suspend fun deleteServer(id: Long) {
        serverDao.deleteServerById(id)
    }

    suspend fun markServerConnected(id: Long) {
        serverDao.updateLastConnected(id, System.currentTimeMillis())
    }

    /**
     * Upserts by fileKey, so recording the same file again replaces its earlier entry.
     */
    suspend fun recordRecentFile(file: RecentFileEntity) {
        recentDao.upsertRecentFile(file)
    }

    suspend fun removeRecentFile(key: String) {
        recentDao.deleteRecentFile(key)
    }
}
