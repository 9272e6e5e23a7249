/*
 * Checks the repository over the database's server and recent-file tables, calling its suspend
 * methods inside runBlocking and reading its flows' first values.
 */
package com.example.data.local

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerAndRecentRepositoryTest {
    private val db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext())
    private val repo = ServerAndRecentRepository(db.ftpServerDao(), db.recentFileDao())

    @Test
    fun serverProfilesAreInsertedUpdatedAndDeleted() = runBlocking {
        val id = repo.saveServer(FtpServerEntity(name = "box", protocol = "SFTP", host = "localhost", port = 22, username = "u", password = "p"))
        // Saving a copy that keeps the id must update the row and return the same id, not add a
        // new one.
        assertEquals(id, repo.saveServer(repo.getServer(id)!!.copy(name = "renamed")))
        repo.markServerConnected(id)
        val saved = repo.servers.first().single { it.id == id }
        assertEquals("renamed", saved.name)
        assert(saved.lastConnectedAt > 0)
        repo.deleteServer(id)
        assertNull(repo.getServer(id))
    }

    @Test
    fun recentFilesAreKeyedNewestFirstAndCappedAtTwelve() = runBlocking {
        // Fourteen files get the times 1 to 14, and recording local:/f1 again at time 100 must
        // move it to the front rather than add a row. After f14 is removed, the head reads f1,
        // f13, f12 and the list holds 12 entries.
        for (i in 1..14) repo.recordRecentFile(RecentFileEntity(fileKey = "local:/f$i", displayName = "f$i", sourceType = "LOCAL", localPath = "/f$i", lastOpenedAt = i.toLong()))
        repo.recordRecentFile(RecentFileEntity(fileKey = "local:/f1", displayName = "f1", sourceType = "LOCAL", localPath = "/f1", lastOpenedAt = 100))
        repo.removeRecentFile("local:/f14")
        val recent = repo.recentFiles.first()
        assertEquals(12, recent.size)
        assertEquals(listOf("f1", "f13", "f12"), recent.take(3).map { it.displayName })
    }
}
