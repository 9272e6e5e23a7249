package com.example.ui.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.ThemeMode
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditorViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = EditorViewModel(app)
    private val root = File(app.filesDir, "workspace")
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val messages = mutableListOf<String>()

    init {
        scope.launch { vm.statusMessages.collect { messages += it } }
    }

    @After
    fun stopCollecting() = scope.cancel()

    /** Runs the main looper (viewModelScope's dispatcher) until [cond] holds. */
    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; messages: $messages" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /** Subscribes to a WhileSubscribed flow so that it runs, and waits for a value. */
    private fun <T> StateFlow<T>.await(cond: (T) -> Boolean): T {
        val job = scope.launch { collect {} }
        try { waitUntil { cond(value) } } finally { job.cancel() }
        return value
    }

    private fun open(name: String, content: String): OpenDocument {
        val file = File(root, name).apply { parentFile?.mkdirs(); writeText(content) }
        vm.openLocalFile(file.absolutePath)
        waitUntil { vm.findActiveDocument()?.localPath == file.absolutePath }
        return vm.findActiveDocument()!!
    }

    private val active get() = vm.findActiveDocument()!!.textFieldValue

    private fun type(text: String, cursor: Int = text.length) =
        vm.onEditorValueChange(TextFieldValue(text, TextRange(cursor)))

    @Test
    fun documentsOpenEditSaveCloseAndReopenFromRecentFiles() {
        val doc = open("notes.txt", "fun a() {")
        type("fun a() {\n", 10)
        assertEquals("auto-indent after a brace", "fun a() {\n    ", active.text)
        assertTrue(vm.findActiveDocument()!!.isDirty)
        vm.saveActiveDocument()
        waitUntil { "Saved notes.txt" in messages }
        assertEquals("fun a() {\n    ", File(doc.localPath!!).readText())
        assertFalse(vm.findActiveDocument()!!.isDirty)

        val other = open("other.txt", "x")
        val third = open("third.txt", "y")
        vm.selectTab(other.id)
        vm.closeTab(other.id)
        assertEquals("closing the active tab selects its right neighbour", third.id, vm.activeDocumentId.value)
        vm.closeTab(third.id)
        vm.closeTab(doc.id)
        assertNull(vm.findActiveDocument())

        val recent = vm.recentFiles.await { list -> list.any { it.fileKey == "local:${doc.localPath}" } }
        vm.openRecentFile(recent.first { it.fileKey == "local:${doc.localPath}" })
        waitUntil { vm.findActiveDocument()?.title == "notes.txt" }
    }

    @Test
    fun openingABinaryFileReportsAStatusMessage() {
        val file = File(root, "blob.txt").apply { parentFile?.mkdirs(); writeBytes(byteArrayOf(1, 0, 2)) }
        vm.openLocalFile(file.absolutePath)
        waitUntil { messages.any { it.startsWith("Could not open file:") } }
        assertTrue(vm.openDocuments.value.isEmpty())
    }

    @Test
    fun undoRedoGoToLineAndLanguage() {
        open("lines.txt", "one\ntwo")
        type("one\ntwo\nthree")
        vm.undo()
        assertEquals("one\ntwo", active.text)
        vm.redo()
        assertEquals("one\ntwo\nthree", active.text)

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

        vm.jumpToSelection(active.text.length)
        vm.triggerManualCompletion()
        waitUntil { vm.completionContext.value != null }
        vm.applyCodeCompletion(vm.completionContext.value!!.items.first { it.insertText == "counter" })
        assertEquals("// val counter = 1\ncounter", active.text)
        assertNull(vm.completionContext.value)

        vm.insertSnippet("()", cursorOffsetBack = 1)
        assertEquals("// val counter = 1\ncounter()", active.text)
        assertEquals(TextRange(active.text.length - 1), active.selection)
        vm.undo()
        assertEquals("// val counter = 1\ncounter", active.text)
    }

    @Test
    fun findReplaceMovesBetweenMatchesAndReplaces() {
        open("pets.txt", "cat dog cat")
        vm.toggleFindReplace()
        vm.updateFindQuery("cat")
        waitUntil { vm.findReplaceState.value.matches.size == 2 }
        vm.nextMatch()
        assertEquals(TextRange(8, 11), active.selection)

        vm.updateReplacement("cow")
        vm.replaceCurrentMatch()
        assertEquals("cat dog cow", active.text)
        waitUntil { vm.findReplaceState.value.matches == listOf(0..2) }
        vm.replaceAllMatches()
        assertEquals("cow dog cow", active.text)
        waitUntil { "Replaced 1 occurrences" in messages }

        vm.toggleFindReplace(false)
        waitUntil { vm.findReplaceState.value.matches.isEmpty() }
    }

    @Test
    fun localFileActionsCreateRenameAndDelete() {
        val kotlin = LanguageRegistry.detectForFilename("Hello.kt")
        vm.createLocalFile("Hello.kt", kotlin, includeStarterTemplate = true)
        waitUntil { "Created Hello.kt" in messages }
        assertTrue(kotlin.starterTemplate.isNotEmpty())
        assertEquals(kotlin.starterTemplate, File(root, "Hello.kt").readText())
        assertEquals("Hello.kt", vm.findActiveDocument()!!.title)

        vm.createLocalFolder("src")
        waitUntil { vm.localFiles.value.any { it.name == "src" && it.isDirectory } }

        vm.renameLocalItem(vm.localFiles.value.first { it.name == "Hello.kt" }, "World.kt")
        waitUntil { vm.localFiles.value.any { it.name == "World.kt" } }
        assertEquals("World.kt", vm.findActiveDocument()!!.title)

        vm.deleteLocalItem(vm.localFiles.value.first { it.name == "World.kt" })
        waitUntil { vm.openDocuments.value.isEmpty() }
        assertFalse(File(root, "World.kt").exists())
    }

    @Test
    fun paletteListsFilesFiltersByQueryAndOpensTheSelection() {
        File(root, "docs/readme.txt").apply { parentFile?.mkdirs(); writeText("read me") }
        open("main.txt", "main")
        vm.openCommandPalette()
        assertTrue(vm.commandPaletteState.value.isVisible)
        waitUntil { !vm.commandPaletteState.value.isIndexing }

        vm.updatePaletteQuery("readme")
        vm.selectPaletteMode(PaletteMode.FILES)
        waitUntil { vm.commandPaletteState.value.results.isNotEmpty() }
        val entry = vm.commandPaletteState.value.results.first() as CommandPaletteEntry.FileEntry
        assertEquals("readme.txt", entry.item.name)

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
        vm.settings.await {
            it.tabSize == 2 && it.wordWrap && !it.showLineNumbers && !it.autoIndent && !it.autoComplete &&
                !it.showAccessoryBar && it.fontSizeSp == 18 && it.themeMode == ThemeMode.LIGHT
        }
        vm.setSyntaxPalette("fireside_cozy")
        vm.settings.await { it.syntaxPaletteId == "fireside_cozy" && it.themeMode == ThemeMode.DARK }
        vm.setDarkTheme(false)
        vm.settings.await { it.themeMode == ThemeMode.LIGHT && !it.isDarkTheme }
    }

    @Test
    fun imageFilesOpenInThePreviewAndClose() {
        val png = File(root, "pic.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        vm.openLocalFile(png.absolutePath)
        assertEquals("pic.png", vm.imagePreview.value?.title)
        waitUntil { vm.imagePreview.value?.isLoading == false }
        assertEquals(4, vm.imagePreview.value!!.originalWidth)
        assertTrue(vm.openDocuments.value.isEmpty())
        vm.closeImagePreview()
        assertNull(vm.imagePreview.value)
    }
}
