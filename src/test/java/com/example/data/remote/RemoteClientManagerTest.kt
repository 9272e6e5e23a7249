/*
 * Runs one long scenario per protocol, FTP, explicit and implicit FTPS and SFTP, against a
 * RemoteTestServer rooted in a temporary folder. The scenario covers a refused login, connecting
 * and listing, download, upload, rename, delete, folder and file creation, a dropped connection,
 * connection tests and the log, and ends by disconnecting. A coroutine collects every non-null
 * transfer progress, so later steps can check the last one. Each protocol is paired with text its
 * refusal message must contain.
 */
package com.example.data.remote

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.junit.runners.Parameterized

/**
 * Every remote job, run the way the view model runs it, against a real server per protocol.
 */
@RunWith(Parameterized::class)
class RemoteClientManagerTest(private val protocol: RemoteProtocol, private val refusal: String) {
    /**
     * Gives each run fresh folders for the server root and the local copies.
     */
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun everyRemoteJobWorksAgainstARealServer() = runBlocking {
        // use closes the server when the block ends, whether it passes or throws.
        RemoteTestServer.start(protocol, temp.newFolder()).use { server ->
            val root = server.root
            File(root, "zeta").mkdir()
            File(root, "beta.txt").writeText("beta")
            File(root, "Alpha.txt").writeText("alpha text")
            val local = temp.newFolder("local")
            val manager = RemoteClientManager()
            val progress = mutableListOf<TransferProgress>()
            // Unconfined lets the collector resume on whatever thread sets the flow, instead of
            // waiting for runBlocking's thread to be free.
            val watcher = launch(Dispatchers.Unconfined) {
                manager.transferProgress.collect { it?.let(progress::add) }
            }
            val profile = server.profile(protocol)
            // Looks a name up in the listing as of the last refresh, and throws if the name is not
            // there.
            fun entry(name: String) = manager.entries.value.first { it.name == name }

            // Same server, wrong password: connect must fail and leave the state at Error.
            val refused = profile.copy(password = "wrong")
            assertTrue(manager.connect(refused).isFailure)
            assertTrue(manager.connectionState.value is ConnectionState.Error)

            manager.connect(profile).getOrThrow()
            assertEquals(ConnectionState.Connected(profile, "/"), manager.connectionState.value)
            // The folder zeta must come ahead of both files, even though its name sorts last.
            assertEquals(listOf("zeta", "Alpha.txt", "beta.txt"), manager.entries.value.map { it.name })

            val copy = File(local, "Alpha.txt")
            assertEquals(copy, manager.downloadFile("/Alpha.txt", copy).getOrThrow())
            assertEquals("alpha text", copy.readText())
            // alpha text is 10 bytes, and the last progress seen must report all of them.
            assertEquals(10L, progress.last().bytesTransferred)

            val upload = File(local, "up.txt").apply { writeText("uploaded") }
            assertEquals("/up.txt", manager.uploadFile(upload, "/", "up.txt").getOrThrow())
            assertEquals("uploaded", File(root, "up.txt").readText())
            // uploaded is 8 bytes, so the last progress reads 8 of 8 with the upload flag set;
            // once the job is done the flow goes back to null.
            assertEquals(TransferProgress("up.txt", true, 8, 8), progress.last())
            assertNull(manager.transferProgress.value)

            manager.renameEntry(entry("Alpha.txt"), "Renamed.txt").getOrThrow()
            manager.deleteEntry(entry("beta.txt")).getOrThrow()
            manager.deleteEntry(entry("zeta")).getOrThrow()
            manager.createDirectory("/", "made").getOrThrow()
            // The listing is refreshed after each change, with the new folder made ahead of the
            // files.
            assertEquals(listOf("made", "Renamed.txt", "up.txt"), manager.entries.value.map { it.name })
            assertEquals("/made/new.txt", manager.createEmptyFile("/made", "new.txt", "body").getOrThrow())
            assertEquals("body", File(root, "made/new.txt").readText())
            // Deleting an entry the server lacks must fail; the log check further down finds its
            // error line.
            assertTrue(manager.deleteEntry(RemoteEntry("gone", "/gone", false, 0, 0)).isFailure)

            // A dropped connection is opened again for the next job.
            manager.sftpChannel?.session?.disconnect()
            manager.ftpClient?.disconnect()
            assertEquals(listOf("new.txt"), manager.listDirectory("/made").getOrThrow().map { it.name })
            // After the reconnect, the state's path follows the listed folder, /made.
            assertEquals(ConnectionState.Connected(profile, "/made"), manager.connectionState.value)

            assertTrue(manager.testConnection(profile).isSuccess)
            // testConnection with the refused profile must fail with the protocol's refusal text
            // in its message.
            assertTrue(manager.testConnection(refused).exceptionOrNull()!!.message!!.contains(refusal))

            val logs = manager.logs.value
            // Success lines in order, one per job, with the byte counts 10 and 8 from the
            // transfers above.
            assertEquals(
                listOf(
                    "Connected to ${profile.name}", "Downloaded /Alpha.txt (10 bytes)",
                    "Uploaded up.txt -> /up.txt (8 bytes)", "Renamed Alpha.txt -> Renamed.txt",
                    "Deleted /beta.txt", "Deleted /zeta", "Created remote folder /made",
                    "Created remote file /made/new.txt",
                ),
                logs.filter { it.level == LogLevel.SUCCESS }.map { it.message },
            )
            assertTrue(logs.any { it.level == LogLevel.ERROR && it.message.startsWith("Delete failed") })
            assertTrue(logs.any { it.level == LogLevel.INFO && it.message.startsWith("List: connection lost") })
            // Only the FTP family logs raw commands and server replies, so SFTP skips these
            // checks.
            if (protocol != RemoteProtocol.SFTP) {
                assertTrue(logs.any { it.level == LogLevel.COMMAND && it.message == "STOR up.txt" })
                assertTrue(logs.any { it.level == LogLevel.RESPONSE && it.message.startsWith("226") })
            }

            manager.disconnect()
            assertEquals(ConnectionState.Disconnected, manager.connectionState.value)
            // The collector never ends on its own, and runBlocking would wait for it forever
            // without this cancel.
            watcher.cancel()
        }
    }

    /**
     * The name pattern {0} labels each run with its protocol.
     */
    companion object {
        @JvmStatic
        @Parameterized.Parameters(name = "{0}")
        fun protocols() = listOf(
            arrayOf(RemoteProtocol.FTP, "530"),
            arrayOf(RemoteProtocol.FTPS_EXPLICIT, "530"),
            arrayOf(RemoteProtocol.FTPS_IMPLICIT, "530"),
            arrayOf(RemoteProtocol.SFTP, "Auth fail"),
        )
    }
}
