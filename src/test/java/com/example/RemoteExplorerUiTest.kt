/*
 * Runs the remote explorer through the real MainActivity against a RemoteTestServer that serves a
 * temporary folder on 127.0.0.1. RemoteUiTestBase starts one server per test with hello.txt in its
 * root; after the test it removes new workspace entries, saved servers and recent files, then
 * closes the server. Its helpers build on each other: connect opens the REMOTE tab, fills the
 * add-server sheet with the right password and waits until hello.txt is listed.
 * RemoteProtocolsUiTest runs the open-edit-save path once per RemoteProtocol entry, and
 * RemoteExplorerUiTest covers the other drawer jobs on FTP only, holding some transfers open with
 * named pipes so their progress can be checked.
 */
package com.example

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.data.local.AppDatabase
import com.example.data.remote.ConnectionState
import com.example.data.remote.RemoteProtocol
import com.example.data.remote.RemoteTestServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The remote explorer through the real MainActivity against a real server on 127.0.0.1. */
@Config(qualifiers = "w411dp-h891dp")
abstract class RemoteUiTestBase(private val protocol: RemoteProtocol) {
    /**
     * Each test gets a fresh activity, and the TemporaryFolder supplies the server's root and is
     * deleted after the test.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val temp = TemporaryFolder()

    /**
     * Set in startServer before each test, and root reads through it.
     */
    protected lateinit var server: RemoteTestServer
    protected val root get() = server.root
    protected val model get() = rule.model

    // The workspace, like the database, lives as long as the JVM.
    protected val workspace get() = File(model.workspaceRootPath)
    /**
     * Holds the workspace's top-level names at the start of the test; the After hook deletes any
     * entry whose name is not among them.
     */
    private lateinit var workspaceBefore: Set<String>

    @Before fun startServer() {
        server = RemoteTestServer.start(protocol, temp.newFolder())
        File(root, "hello.txt").writeText("hi")
        // list() returns null when the workspace directory is missing, and the !! then fails the
        // setup.
        workspaceBefore = workspace.list()!!.toSet()
    }

    /** Leaves the workspace and the database as found. */
    @After fun leaveStoresAsFound() {
        // Only new top-level entries are removed, each with its whole subtree; files inside
        // entries that existed before are kept as they are.
        workspace.listFiles()!!.filter { it.name !in workspaceBefore }.forEach { it.deleteRecursively() }
        runBlocking {
            val db = AppDatabase.getInstance(rule.activity)
            // first() takes the current list of saved servers once, and each one is deleted by its
            // id.
            db.ftpServerDao().observeServers().first().forEach { db.ftpServerDao().deleteServerById(it.id) }
            db.recentFileDao().clearAll()
        }
        // The server is closed last, after the database has been cleared.
        server.close()
    }

    /** Also lets the main looper's clock run, for the view model's jobs. */
    protected fun waitUntil(cond: () -> Boolean) = rule.idleUntil(15_000, cond)

    /**
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches, so this
     * works as a yes or no check inside waits.
     */
    protected fun exists(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    protected fun exists(tag: String) = rule.exists(tag)
    protected fun click(tag: String) = rule.onNodeWithTag(tag).performClick()

    /**
     * Opens the drawer with its toggle, which exists only in the narrow w411dp layout set on this
     * class.
     */
    protected fun openRemoteTab() {
        click("drawer_toggle_button")
        click("explorer_tab_remote")
    }

    /** Fills the add-server sheet for the test server with [password]. */
    protected fun fillServerSheet(password: String) {
        click("add_server_button")
        rule.onNodeWithTag("server_name_field").performTextInput("Box")
        // The protocol chip's tag carries protocol.id, so the same sheet works for every
        // parameterised run.
        click("server_protocol_${protocol.id}")
        rule.onNodeWithTag("server_host_field").performTextInput("127.0.0.1")
        // Replaced rather than typed, so whatever the port field already held becomes the test
        // server's actual port.
        rule.onNodeWithTag("server_port_field").performTextReplacement(server.port.toString())
        rule.onNodeWithTag("server_username_field").performTextInput(RemoteTestServer.USER)
        rule.onNodeWithTag("server_password_field").performTextInput(password)
    }

    /** Adds the test server with Save & Connect and waits for its listing. */
    protected fun connect() {
        openRemoteTab()
        fillServerSheet(RemoteTestServer.PASSWORD)
        // The button can lie below the visible part of the sheet, hence the scroll; this button
        // both stores the profile and connects.
        rule.onNodeWithTag("server_save_connect_button").performScrollTo().performClick()
        // hello.txt was written in startServer, so its row shows that the root listing has loaded.
        waitUntil { exists("remote_item_hello.txt") }
    }

    /** A fresh workspace folder, made the current one, away from other tests' files. */
    protected fun localFolder() = File(workspace, "remote-ui").apply { mkdirs() }.also { model.navigateLocalTo(it.path) }

    /** Writes [name] into the fresh folder and shows it in the LOCAL tab. */
    protected fun localFile(name: String, text: String) {
        // mkdirs leaves an existing folder alone, and since remote-ui is a new top-level entry,
        // the After hook removes it.
        File(localFolder(), name).writeText(text)
        // The file is written behind the explorer's back, so the listing is refreshed before the
        // LOCAL tab is shown.
        model.refreshLocalDirectory()
        click("explorer_tab_local")
        waitUntil { exists("local_item_$name") }
    }

    /** Opens the row menu of the remote entry [name] and picks [item]. */
    protected fun remoteMenu(name: String, item: String) {
        // The row's menu button carries the entry name in its tag, and each menu item carries its
        // action name.
        click("remote_item_menu_$name")
        click("remote_menu_$item")
    }
}

/** Connect, list, open a remote file in a tab, edit it and save it back, on every protocol. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class RemoteProtocolsUiTest(protocol: RemoteProtocol) : RemoteUiTestBase(protocol) {
    @Test fun remoteFileOpensInATabAndSavesBackToTheServer() {
        connect()
        click("remote_item_hello.txt")
        // The remote file opens in a tab titled with its bare name.
        waitUntil { model.activeDocumentSummary.value?.title == "hello.txt" }
        rule.onNodeWithTag("code_editor_field").performTextInput("oh ")
        click("save_button")
        // Read right after the save click, when the document holds both the typed text and the
        // original "hi".
        val text = model.findActiveDocument()!!.textFieldValue.text
        assertTrue(text.contains("oh ") && text.contains("hi"))
        // The server copy is polled until it equals the document's text exactly.
        waitUntil { File(root, "hello.txt").readText() == text }
    }

    companion object {
        /**
         * One run per RemoteProtocol entry, with each array holding the constructor argument;
         * "{0}" names a run after its protocol.
         */
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun protocols() = RemoteProtocol.entries.map { arrayOf<Any>(it) }
    }
}

/** Every other remote job of the drawer and its sheets, on FTP. */
@RunWith(RobolectricTestRunner::class)
class RemoteExplorerUiTest : RemoteUiTestBase(RemoteProtocol.FTP) {
    /**
     * Makes a named pipe with mkfifo and fails the test unless the command exits with 0;
     * ProcessBuilder.start throws if mkfifo cannot be run.
     */
    private fun fifo(file: File) = file.also { assertEquals(0, ProcessBuilder("mkfifo", it.path).start().waitFor()) }

    @Test fun sheetTestsTheConnectionSavesAndTheCardConnects() {
        openRemoteTab()
        fillServerSheet("wrong")
        click("server_test_button")
        // With the wrong password the result reads "Failed: " and carries 530, the FTP reply for a
        // refused login.
        waitUntil { exists(hasTestTag("server_test_result") and hasText("Failed: ", substring = true)) }
        assertTrue(exists(hasTestTag("server_test_result") and hasText("530", substring = true)))
        // The password is replaced, not appended, so the second test sends only the right
        // password.
        rule.onNodeWithTag("server_password_field").performTextReplacement(RemoteTestServer.PASSWORD)
        click("server_test_button")
        waitUntil { exists(hasTestTag("server_test_result") and hasText("Connected to ", substring = true)) }
        rule.onNodeWithTag("server_save_button").performScrollTo().performClick()
        waitUntil { model.savedServers.value.size == 1 }
        // Save alone stores the profile without connecting.
        assertEquals(ConnectionState.Disconnected, model.connectionState.value)
        val saved = model.savedServers.value.single()
        // Name, host and port are stored as entered, and the port is compared as the server's
        // number.
        assertEquals(listOf("Box", "127.0.0.1", server.port), listOf(saved.name, saved.host, saved.port))
        click("server_card_${saved.id}")
        waitUntil { exists("remote_item_hello.txt") }
        // A tap on the saved card connects and lists the root, "/".
        assertEquals(ConnectionState.Connected(saved, "/"), model.connectionState.value)
    }

    @Test fun profileIsEditedReconnectedDisconnectedAndDeleted() {
        openRemoteTab()
        fillServerSheet(RemoteTestServer.PASSWORD)
        rule.onNodeWithTag("server_save_button").performScrollTo().performClick()
        waitUntil { model.savedServers.value.size == 1 }
        val id = model.savedServers.value.single().id
        click("server_menu_$id")
        click("server_menu_edit")
        rule.onNodeWithTag("server_name_field").performTextReplacement("Box 2")
        rule.onNodeWithTag("server_save_connect_button").performScrollTo().performClick()
        waitUntil { exists("remote_item_hello.txt") && exists(hasText("Box 2")) }
        // Editing keeps the id: there is still one profile, now named Box 2.
        assertEquals(listOf(id to "Box 2"), model.savedServers.value.map { it.id to it.name })
        click("remote_disconnect_button")
        // Disconnecting brings back the server cards.
        waitUntil { exists("server_card_$id") }
        assertEquals(ConnectionState.Disconnected, model.connectionState.value)
        click("server_menu_$id")
        click("server_menu_delete")
        // Delete removes both the card and the stored profile.
        waitUntil { !exists("server_card_$id") && model.savedServers.value.isEmpty() }
    }

    @Test fun saveCopyToLocalShowsItsProgressUntilTheCopyIsWritten() {
        connect()
        // A pipe as the local copy holds the download open until the test reads it.
        val copy = fifo(File(localFolder(), "hello.txt"))
        // The download writes into the pipe, and a write to a pipe blocks until the other end
        // reads, so the progress text stays on screen.
        remoteMenu("hello.txt", "download")
        waitUntil { exists(hasText("Downloading hello.txt")) }
        // Reading the pipe releases the download and returns the server's "hi"; after that the
        // progress text goes away.
        assertEquals("hi", copy.readText())
        waitUntil { !exists(hasText("Downloading hello.txt")) }
    }

    @Test fun remoteEntryIsRenamedThenDeleted() {
        connect()
        remoteMenu("hello.txt", "rename")
        // Replaced rather than typed, so the prompt's starting text does not end up in the new
        // name.
        rule.onNodeWithTag("prompt_text_field").performTextReplacement("renamed.txt")
        click("prompt_confirm_button")
        waitUntil { exists("remote_item_renamed.txt") }
        assertEquals("hi", File(root, "renamed.txt").readText())
        remoteMenu("renamed.txt", "delete")
        waitUntil { !exists("remote_item_renamed.txt") }
        // hello.txt was the only entry, so the root is empty after the delete.
        assertTrue(root.list()!!.isEmpty())
    }

    @Test fun newRemoteFolderAndFileThenParentAndRefresh() {
        connect()
        click("remote_new_folder_button")
        rule.onNodeWithTag("prompt_text_field").performTextInput("made")
        click("prompt_confirm_button")
        waitUntil { exists("remote_item_made") }
        click("remote_item_made")
        // The new folder opens to its empty state.
        waitUntil { exists(hasText("This folder is empty")) }
        click("remote_new_file_button")
        rule.onNodeWithTag("new_file_name_field").performTextInput("new.txt")
        click("new_file_create_button")
        waitUntil { model.activeDocumentSummary.value?.title == "new.txt" }
        // A file created from the REMOTE tab opens as a document tied to its server path, and the
        // file already exists on the server.
        assertEquals("/made/new.txt", model.findActiveDocument()!!.remotePath)
        assertTrue(File(root, "made/new.txt").isFile)
        // The drawer is opened again before the folder's listing is checked.
        click("drawer_toggle_button")
        waitUntil { exists("remote_item_new.txt") }
        // Up returns to the parent folder, the root, where hello.txt is listed.
        click("remote_up_button")
        waitUntil { exists("remote_item_hello.txt") }
        File(root, "outside.txt").writeText("x")
        click("remote_refresh_button")
        // outside.txt was written straight into the server's folder, and it appears once the
        // refresh button is used.
        waitUntil { exists("remote_item_outside.txt") }
    }

    @Test fun localItemAndDeviceFilesUpload() {
        connect()
        localFile("local.txt", "local")
        click("local_item_menu_local.txt")
        click("local_menu_upload")
        // The upload from the local row puts local.txt in the server root with its text.
        waitUntil { File(root, "local.txt").let { it.isFile && it.readText() == "local" } }

        click("explorer_tab_remote")
        // Waits until the listing shows the uploaded file and the upload button is enabled.
        waitUntil { exists("remote_item_local.txt") && exists(hasTestTag("remote_upload_button") and isEnabled()) }
        click("remote_upload_button")
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The device picker is asked to allow several files.
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // A pipe as the first picked file holds the upload busy until the test writes it.
        val first = fifo(File(rule.activity.cacheDir, "one.txt"))
        val second = File(rule.activity.cacheDir, "two.txt").apply { writeText("two") }
        // The result carries both files as ClipData items, with the pipe first.
        val picked = ClipData.newRawUri(null, Uri.fromFile(first)).apply { addItem(ClipData.Item(Uri.fromFile(second))) }
        rule.runOnUiThread {
            shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        }
        // With nothing written to the pipe, reading it blocks, so the upload stays busy: the
        // indicator shows and the button is disabled.
        waitUntil { exists("remote_busy_indicator") }
        rule.onNodeWithTag("remote_upload_button").assertIsNotEnabled()
        // Writing the pipe releases the first upload, after which the second file goes up and the
        // indicator clears.
        first.writeText("one")
        waitUntil { exists("remote_item_two.txt") && !exists("remote_busy_indicator") }
        assertEquals(listOf("one", "two"), listOf("one.txt", "two.txt").map { File(root, it).readText() })
    }

    @Test fun overflowUploadSendsTheActiveDocument() {
        connect()
        localFile("top.txt", "top")
        click("local_item_top.txt")
        waitUntil { model.activeDocumentSummary.value?.title == "top.txt" }
        click("more_menu_button")
        rule.onNodeWithText("Upload to FTP").performClick()
        // Polled by length, 3 bytes for "top", and the content is then checked once.
        waitUntil { File(root, "top.txt").length() == 3L }
        assertEquals("top", File(root, "top.txt").readText())
    }

    @Test fun consoleShowsTheProtocolLogAndClears() {
        connect()
        click("drawer_ftp_console_button")
        // The log follows its newest lines: the listing, then the success.
        val inLog = hasAnyAncestor(hasTestTag("ftp_console_log"))
        // inLog limits each match to nodes inside the console log.
        waitUntil { exists(inLog and hasText("Connected to Box")) }
        assertTrue(exists(inLog and hasText("LIST")))
        // 226 is the FTP reply that closes a completed transfer, such as the listing.
        assertTrue(exists(inLog and hasText("226", substring = true)))
        click("ftp_console_clear_button")
        // Clearing empties the log, and its empty state appears.
        waitUntil { exists("ftp_console_empty") }
    }
}
