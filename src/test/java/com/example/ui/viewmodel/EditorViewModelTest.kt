/*
 * Drives EditorViewModel end to end under Robolectric: opening, editing, saving, tabs, recent
 * files, undo, completion, find and replace, local file actions, the command palette, settings,
 * image preview, and an FTP round trip against RemoteTestServer. The ViewModel's work runs on the
 * main looper, so waitUntil idles that looper until a condition holds. Status messages are
 * collected into messages, both to wait on and to explain timeouts. WhileSubscribed flows are read
 * through await, which holds a subscription while waiting. Files live in the workspace folder
 * under filesDir, and tearDown clears recent files because the database outlives each test.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.local.EditorSettings
import com.example.data.local.ThemeMode
import com.example.data.remote.ConnectionState
import com.example.data.remote.RemoteProtocol
import com.example.data.remote.RemoteTestServer
import com.example.syntax.CommandPaletteEntry
import com.example.syntax.LanguageRegistry
import com.example.syntax.PaletteMode
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditorViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = EditorViewModel(app)
    /**
     * The tests assume the ViewModel serves this folder: files written here appear in its listings
     * and palette.
     */
    private val root = File(app.filesDir, "workspace")
    /**
     * With Unconfined, a launched collector starts running in the calling thread, so it is
     * subscribed before the next line of the test.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val messages = mutableListOf<String>()

    init {
        // Every status message is kept, so tests can wait for a specific one and timeouts can
        // print them all.
        scope.launch { vm.statusMessages.collect { messages += it } }
    }

    @get:Rule
    val temp = TemporaryFolder()

    /** The database and the preferences store live as long as the JVM: leave them as found. */
    @After
    fun tearDown() {
        // Cancels the message collector before the shared database is cleaned.
        scope.cancel()
        runBlocking { AppDatabase.getInstance(app).recentFileDao().clearAll() }
    }

    /** Runs the main looper (viewModelScope's dispatcher) until [cond] holds. */
    private fun waitUntil(cond: () -> Boolean) {
        // Each wait gives up after ten seconds.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; messages: $messages" }
            // Advancing the main looper by 10 ms runs its due tasks. The short sleep then lets
            // background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /** Subscribes to a WhileSubscribed flow so that it runs, and waits for a value. */
    private fun <T> StateFlow<T>.await(cond: (T) -> Boolean): T {
        // The empty collector keeps the flow subscribed so its upstream runs while the condition
        // is polled.
        val job = scope.launch { collect {} }
        // The subscription is cancelled even when the wait times out.
        try { waitUntil { cond(value) } } finally { job.cancel() }
        return value
    }

    private fun open(name: String, content: String): OpenDocument {
        val file = File(root, name).apply { parentFile?.mkdirs(); writeText(content) }
        vm.openLocalFile(file.absolutePath)
        // Opening happens asynchronously, so the test waits until the active document is the file
        // just written.
        waitUntil { vm.findActiveDocument()?.localPath == file.absolutePath }
        return vm.findActiveDocument()!!
    }

    private val active get() = vm.findActiveDocument()!!.textFieldValue

    private fun type(text: String, cursor: Int = text.length) =
        vm.onEditorValueChange(TextFieldValue(text, TextRange(cursor)))

    @Test
    fun documentsOpenEditSaveCloseAndReopenFromRecentFiles() {
        val doc = open("notes.txt", "fun a() {")
        // The newline is typed right after the brace with the caret at 10. Auto-indent then adds
        // four spaces.
        type("fun a() {\n", 10)
        assertEquals("auto-indent after a brace", "fun a() {\n    ", active.text)
        assertTrue(vm.findActiveDocument()!!.isDirty)
        vm.saveActiveDocument()
        // Saving runs in the background, and its status message marks completion.
        waitUntil { "Saved notes.txt" in messages }
        assertEquals("fun a() {\n    ", File(doc.localPath!!).readText())
        assertFalse(vm.findActiveDocument()!!.isDirty)

        val other = open("other.txt", "x")
        val third = open("third.txt", "y")
        // third is the right neighbour of other, so closing other while it is active should select
        // third.
        vm.selectTab(other.id)
        vm.closeTab(other.id)
        assertEquals("closing the active tab selects its right neighbour", third.id, vm.activeDocumentId.value)
        vm.closeTab(third.id)
        vm.closeTab(doc.id)
        assertNull(vm.findActiveDocument())

        // Recent files are keyed as "local:" plus the absolute path.
        val recent = vm.recentFiles.await { list -> list.any { it.fileKey == "local:${doc.localPath}" } }
        vm.openRecentFile(recent.first { it.fileKey == "local:${doc.localPath}" })
        waitUntil { vm.findActiveDocument()?.title == "notes.txt" }
    }

    @Test
    fun openingABinaryFileReportsAStatusMessage() {
        // The zero byte makes the file binary, so opening it must fail with a status message and
        // no tab.
        val file = File(root, "blob.txt").apply { parentFile?.mkdirs(); writeBytes(byteArrayOf(1, 0, 2)) }
        vm.openLocalFile(file.absolutePath)
        waitUntil { messages.any { it.startsWith("Could not open file:") } }
        assertTrue(vm.openDocuments.value.isEmpty())
    }

    @Test
    fun undoRedoGoToLineAndLanguage() {
        open("lines.txt", "one\ntwo")
        // The whole edit arrives as one value change, so a single undo reverts it.
        type("one\ntwo\nthree")
        vm.undo()
        assertEquals("one\ntwo", active.text)
        vm.redo()
        assertEquals("one\ntwo\nthree", active.text)

        // The current scroll request is saved so the test can check that goToLine issues a new
        // one.
        val scroll = vm.scrollToCursorRequest.value
        vm.goToLine(3)
        assertEquals(TextRange(8), active.selection)
        assertNotEquals(scroll, vm.scrollToCursorRequest.value)

        vm.setDocumentLanguage(LanguageRegistry.findById("kotlin"))
        assertEquals("kotlin", vm.findActiveDocument()!!.language.id)
    }

    @Test
    fun commentCompletionAndSnippetEditTheActiveDocument() {
        open("Main.kt", "val counter = 1\ncou")
        vm.toggleLineComment()
        assertEquals("// val counter = 1\ncou", active.text)

        // Moves the caret to the end, right after the partial word "cou".
        vm.jumpToSelection(active.text.length)
        vm.triggerManualCompletion()
        waitUntil { vm.completionContext.value != null }
        // Picks the item that inserts "counter", the word already present earlier in the text.
        vm.applyCodeCompletion(vm.completionContext.value!!.items.first { it.insertText == "counter" })
        assertEquals("// val counter = 1\ncounter", active.text)
        assertNull(vm.completionContext.value)

        // cursorOffsetBack = 1 leaves the caret between the parentheses.
        vm.insertSnippet("()", cursorOffsetBack = 1)
        assertEquals("// val counter = 1\ncounter()", active.text)
        assertEquals(TextRange(active.text.length - 1), active.selection)
        // One undo removes the whole snippet.
        vm.undo()
        assertEquals("// val counter = 1\ncounter", active.text)
    }

    @Test
    fun findReplaceMovesBetweenMatchesAndReplaces() {
        open("pets.txt", "cat dog cat")
        vm.toggleFindReplace()
        vm.updateFindQuery("cat")
        // Matches are computed asynchronously after the query changes.
        waitUntil { vm.findReplaceState.value.matches.size == 2 }
        // From the first match, nextMatch selects the second "cat", at 8 until 11.
        vm.nextMatch()
        assertEquals(TextRange(8, 11), active.selection)

        vm.updateReplacement("cow")
        // Only the current match, the second "cat", is replaced.
        vm.replaceCurrentMatch()
        assertEquals("cat dog cow", active.text)
        // One match remains, the inclusive range 0..2 covering the first "cat".
        waitUntil { vm.findReplaceState.value.matches == listOf(0..2) }
        vm.replaceAllMatches()
        assertEquals("cow dog cow", active.text)
        waitUntil { "Replaced 1 occurrences" in messages }

        // Closing the find bar must clear the matches.
        vm.toggleFindReplace(false)
        waitUntil { vm.findReplaceState.value.matches.isEmpty() }
    }

    @Test
    fun localFileActionsCreateRenameAndDelete() {
        val kotlin = LanguageRegistry.detectForFilename("Hello.kt")
        // includeStarterTemplate writes the language's template into the new file, which is also
        // opened as the active tab.
        vm.createLocalFile("Hello.kt", kotlin, includeStarterTemplate = true)
        waitUntil { "Created Hello.kt" in messages && vm.findActiveDocument()?.title == "Hello.kt" }
        // The template is not empty, so the content check below tests real text.
        assertTrue(kotlin.starterTemplate.isNotEmpty())
        assertEquals(kotlin.starterTemplate, File(root, "Hello.kt").readText())

        vm.createLocalFolder("src")
        waitUntil { vm.localFiles.value.any { it.name == "src" && it.isDirectory } }

        // Renaming a file that is open also renames its tab.
        vm.renameLocalItem(vm.localFiles.value.first { it.name == "Hello.kt" }, "World.kt")
        waitUntil { vm.localFiles.value.any { it.name == "World.kt" } }
        assertEquals("World.kt", vm.findActiveDocument()!!.title)

        // Deleting a file that is open closes its tab.
        vm.deleteLocalItem(vm.localFiles.value.first { it.name == "World.kt" })
        waitUntil { vm.openDocuments.value.isEmpty() }
        assertFalse(File(root, "World.kt").exists())
    }

    @Test
    fun paletteListsFilesFiltersByQueryAndOpensTheSelection() {
        // The file sits in a subfolder, so finding it shows that indexing reaches below the root.
        File(root, "docs/readme.txt").apply { parentFile?.mkdirs(); writeText("read me") }
        open("main.txt", "main")
        vm.openCommandPalette()
        assertTrue(vm.commandPaletteState.value.isVisible)
        // The file index is built asynchronously; querying before it finishes could miss the file.
        waitUntil { !vm.commandPaletteState.value.isIndexing }

        vm.updatePaletteQuery("readme")
        waitUntil { vm.commandPaletteState.value.results.any { it is CommandPaletteEntry.FileEntry } }
        // FILES mode keeps only file entries, so the first result is the readme.
        vm.selectPaletteMode(PaletteMode.FILES)
        val entry = vm.commandPaletteState.value.results.first() as CommandPaletteEntry.FileEntry
        assertEquals("readme.txt", entry.item.name)

        // Executing hides the palette at once, but the file opens later.
        vm.executePaletteEntry(entry) {}
        assertFalse(vm.commandPaletteState.value.isVisible)
        waitUntil { vm.findActiveDocument()?.title == "readme.txt" }
    }

    @Test
    fun settingsSettersAreStoredAndPublished() {
        vm.setTabSize(2)
        vm.setWordWrap(true)
        vm.setShowLineNumbers(false)
        vm.setAutoIndent(false)
        vm.setAutoComplete(false)
        vm.setShowAccessoryBar(false)
        vm.setFontSize(18)
        vm.setThemeMode(ThemeMode.LIGHT)
        // Settings are stored asynchronously, so the test waits until all eight values are
        // published together.
        vm.settings.await {
            it.tabSize == 2 && it.wordWrap && !it.showLineNumbers && !it.autoIndent && !it.autoComplete &&
                !it.showAccessoryBar && it.fontSizeSp == 18 && it.themeMode == ThemeMode.LIGHT
        }
        // Choosing the dark palette also switches the theme mode to DARK.
        vm.setSyntaxPalette("bramble_dark")
        vm.settings.await { it.syntaxPaletteId == "bramble_dark" && it.themeMode == ThemeMode.DARK }
        // Turning dark off gives LIGHT mode together with the cream palette.
        vm.setDarkTheme(false)
        vm.settings.await { it.themeMode == ThemeMode.LIGHT && it.syntaxPaletteId == "bramble_cream" }

        // Every value is set back so that settings equal EditorSettings(), which keeps the
        // preferences store as found for other tests in the same JVM.
        vm.setTabSize(4)
        vm.setWordWrap(false)
        vm.setShowLineNumbers(true)
        vm.setAutoIndent(true)
        vm.setAutoComplete(true)
        vm.setShowAccessoryBar(true)
        vm.setFontSize(14)
        vm.setThemeMode(ThemeMode.SYSTEM)
        vm.settings.await { it == EditorSettings() }
    }

    @Test
    fun imageFilesOpenInThePreviewAndClose() {
        val png = File(root, "pic.png").apply { parentFile?.mkdirs() }
        // Writes a real 4 by 3 PNG, so the decoded width can be checked.
        png.outputStream().use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        vm.openLocalFile(png.absolutePath)
        // The preview with its title appears at once, before decoding ends.
        assertEquals("pic.png", vm.imagePreview.value?.title)
        waitUntil { vm.imagePreview.value?.isLoading == false }
        assertEquals(4, vm.imagePreview.value!!.originalWidth)
        // Images open only in the preview, never as documents.
        assertTrue(vm.openDocuments.value.isEmpty())
        vm.closeImagePreview()
        assertNull(vm.imagePreview.value)

        // A decode still running when the preview closes must not reopen it once it ends.
        vm.openLocalFile(png.absolutePath)
        // Closes the preview straight away, while the decode is still running.
        vm.closeImagePreview()
        // Fifty rounds of idling and sleeping give the decode time to finish before the preview is
        // checked.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(4) }
        assertNull(vm.imagePreview.value)
    }

    @Test
    fun remoteFileOpensFromTheServerAndSavesBack() {
        // The FTP server runs in a fresh temporary folder, and use stops it at the end.
        RemoteTestServer.start(RemoteProtocol.FTP, temp.newFolder()).use { server ->
            File(server.root, "hello.txt").writeText("hi")
            // The id is reset to 0 before saving, and the stored profile is then found by its
            // unique port.
            vm.saveServerProfile(server.profile(RemoteProtocol.FTP).copy(id = 0))
            val profile = vm.savedServers.await { list -> list.any { it.port == server.port } }.first { it.port == server.port }
            vm.connectToServer(profile)
            waitUntil { "Connected to ${profile.name}" in messages }
            // Connecting starts at the remote root "/".
            assertEquals(ConnectionState.Connected(profile, "/"), vm.connectionState.value)

            vm.openRemoteEntry(vm.remoteEntries.value.first { it.name == "hello.txt" })
            waitUntil { vm.findActiveDocument()?.remotePath == "/hello.txt" }
            assertEquals("hi", active.text)
            type("hi there")
            vm.saveActiveDocument()
            // This message appears only after the upload completes, so the server's copy is
            // checked after it.
            waitUntil { "Saved & uploaded hello.txt to FTP" in messages }
            assertEquals("hi there", File(server.root, "hello.txt").readText())
            // Remote recent files are keyed as "remote:", then the profile id, then the remote
            // path.
            vm.recentFiles.await { list -> list.any { it.fileKey == "remote:${profile.id}:/hello.txt" } }

            // Deleting the profile that is connected also disconnects from it.
            vm.deleteServerProfile(profile.id)
            waitUntil { "Removed server profile" in messages }
            assertEquals(ConnectionState.Disconnected, vm.connectionState.value)
            assertTrue(vm.savedServers.await { list -> list.none { it.port == server.port } }.none { it.id == profile.id })
        }
    }
}
