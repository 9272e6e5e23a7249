/*
 * Drives the real MainActivity under Robolectric on a 411 by 891 dp screen: each test taps nodes
 * found by test tag or text, then waits with the main looper's clock moving until the
 * EditorViewModel's state or the node tree shows the result. Workspace files are written straight
 * to disk and then listed or opened through the model, so each test starts from files it made
 * itself. Helpers open files, the drawer, settings and the command palette, and read the active
 * document's text and selection. The @Before and @After hooks empty the workspace, and the @After
 * hook also puts settings and recent files back.
 */
package com.example

import android.content.Intent
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.ThemeMode
import com.example.syntax.LanguageRegistry
import com.example.syntax.PaletteMode
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The screens' jobs through the real MainActivity: drawer, tabs, palette, dialogs, settings, editor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScreensUiTest {
    /**
     * The rule launches MainActivity itself, so every test works against the activity's real view
     * model and screens.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up again on each use through the rule's activity, so it always gives the current
     * activity's EditorViewModel.
     */
    private val model get() = rule.model

    /**
     * Every wait in this class goes through idleUntil, so it polls for up to ten seconds by
     * default.
     */
    private fun waitUntil(cond: () -> Boolean) = rule.idleUntil(cond = cond)

    /**
     * True when at least one node in the merged tree has the tag; unlike assertExists it never
     * fails, so it can sit inside wait conditions.
     */
    private fun exists(tag: String) = rule.exists(tag)

    /**
     * Both read the active document straight from the model and are null while no document is
     * active, so comparisons with them stay false until a file is open.
     */
    private val text get() = model.findActiveDocument()?.textFieldValue?.text
    private val caret get() = model.findActiveDocument()?.textFieldValue?.selection

    /** The app's files outlive a test too: each test starts and ends with an empty workspace. */
    @Before fun emptyWorkspace() {
        // listFiles() gives null when the root is not a directory, and the !! then fails the test
        // at once.
        File(model.workspaceRootPath).listFiles()!!.forEach { it.deleteRecursively() }
    }

    /**
     * Empties the workspace first, then resets settings and the recent-files table, since files
     * and those stores outlive each test.
     */
    @After fun leaveStoresAsFound() {
        emptyWorkspace()
        rule.leaveStoresAsFound()
    }

    /** Writes a workspace file and opens it as the active tab. */
    private fun openFile(name: String, content: String) {
        // parentFile.mkdirs() lets a name that contains folders be written; the file is on disk
        // before the model is asked to open it.
        val file = File(model.workspaceRootPath, name).apply { parentFile!!.mkdirs(); writeText(content) }
        model.openLocalFile(file.absolutePath)
        // Waits for both the tab title and the editor field, so callers can type or read the
        // layout as soon as this returns.
        waitUntil { model.activeDocumentSummary.value?.title == name && exists("code_editor_field") }
    }

    private fun openDrawer() {
        model.refreshLocalDirectory()
        // Waits until the model lists as many entries as the root holds on disk, so rows the test
        // made are present before the drawer opens.
        waitUntil { model.localFiles.value.size == File(model.workspaceRootPath).list()!!.size }
        rule.onNodeWithTag("drawer_toggle_button").performClick()
    }

    private fun openSettings() {
        rule.onNodeWithTag("more_menu_button").performClick()
        rule.onNodeWithText("Settings").performClick()
        waitUntil { exists("settings_font_size_value") }
    }

    /**
     * The GetTextLayoutResult action appends the field's current layout to the list; first()
     * throws if the field gave none.
     */
    private fun editorLayout(): TextLayoutResult {
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNodeWithTag("code_editor_field").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.first()
    }

    // ---- Drawer, LOCAL tab ----

    @Test fun drawerEntersFolderCreatesFileThereAndGoesUp() {
        // The folder is made on disk before the drawer opens, so the refresh in openDrawer lists
        // it.
        File(model.workspaceRootPath, "src").mkdirs()
        openDrawer()
        rule.onNodeWithTag("local_item_src").performClick()
        // Entering src shows in three ways at once: the path, an empty listing and the folder's
        // own new-file button.
        waitUntil { model.currentLocalPath.value.endsWith("/src") && model.localFiles.value.isEmpty() && exists("local_new_file_button") }
        rule.onNodeWithText("This folder is empty").assertExists()
        rule.onNodeWithTag("local_new_file_button").performClick()
        rule.onNodeWithTag("new_file_name_field").performTextInput("inner.txt")
        rule.onNodeWithTag("new_file_create_button").performClick()
        waitUntil { model.activeDocumentSummary.value?.title == "inner.txt" }
        // The new file lands in the folder being viewed, src, not in the workspace root.
        assertTrue(File(model.workspaceRootPath, "src/inner.txt").isFile)
        rule.onNodeWithTag("drawer_toggle_button").performClick()
        rule.onNodeWithTag("local_item_inner.txt").assertExists()
        // One step up from src must lead back to exactly the root path checked below.
        rule.onNodeWithTag("local_up_button").performClick()
        waitUntil { exists("local_item_src") }
        assertEquals(model.workspaceRootPath, model.currentLocalPath.value)
    }

    @Test fun drawerRowMenuRenamesThenDeletesTheItem() {
        File(model.workspaceRootPath, "old.txt").writeText("x")
        openDrawer()
        rule.onNodeWithTag("local_item_menu_old.txt").performClick()
        rule.onNodeWithTag("local_menu_rename").performClick()
        // Replacement rather than input, so any text already in the prompt field is dropped before
        // new.kt goes in.
        rule.onNodeWithTag("prompt_text_field").performTextReplacement("new.kt")
        rule.onNodeWithTag("prompt_confirm_button").performClick()
        waitUntil { exists("local_item_new.kt") }
        assertTrue(File(model.workspaceRootPath, "new.kt").isFile)
        assertFalse(File(model.workspaceRootPath, "old.txt").exists())
        rule.onNodeWithTag("local_item_menu_new.kt").performClick()
        rule.onNodeWithTag("local_menu_delete").performClick()
        waitUntil { !exists("local_item_new.kt") }
        assertFalse(File(model.workspaceRootPath, "new.kt").exists())
    }

    @Test fun drawerOpenFromDeviceLaunchesThePicker() {
        openDrawer()
        rule.onNodeWithTag("local_open_device_button").performClick()
        // Robolectric records the intent instead of starting it; the next one started for a result
        // must be a document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(rule.activity).nextStartedActivityForResult.intent.action)
    }

    @Test fun drawerImageOpensThePreviewAndCloseDismissesIt() {
        // A PNG of 3 by 2 pixels, so the preview's size label must read 3 × 2.
        ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", File(model.workspaceRootPath, "pic.png"))
        openDrawer()
        rule.onNodeWithTag("local_item_pic.png").performClick()
        waitUntil { exists("image_preview") && model.imagePreview.value?.image != null }
        rule.onNodeWithText("3 × 2").assertExists()
        // Viewing an image opens no document.
        assertEquals(null, model.activeDocumentSummary.value)
        rule.onNodeWithTag("image_preview_close_button").performClick()
        waitUntil { !exists("image_preview") }
        assertEquals(null, model.imagePreview.value)
    }

    // ---- Tabs ----

    @Test fun closingTheActiveTabOfTwoActivatesTheOther() {
        openFile("a.txt", "a")
        // The file opened second becomes the active one, so closing its tab must hand focus back
        // to the first.
        val first = model.activeDocumentSummary.value!!.id
        openFile("b.txt", "b")
        val second = model.activeDocumentSummary.value!!.id
        rule.onNodeWithTag("file_tab_close_$second").performClick()
        waitUntil { model.activeDocumentSummary.value?.id == first }
        rule.onNodeWithTag("file_tab_$second").assertDoesNotExist()
        rule.onNodeWithTag("file_tab_$first").assertExists()
    }

    // ---- Command palette ----

    private fun openPalette(query: String) {
        rule.onNodeWithTag("command_palette_button").performClick()
        // Typing starts only after the palette no longer reports indexing; an empty query types
        // nothing.
        waitUntil { !model.commandPaletteState.value.isIndexing }
        if (query.isNotEmpty()) rule.onNodeWithTag("command_palette_query").performTextInput(query)
    }

    /** The kinds (file, sym, line, goto, cmd) of the result rows shown. */
    private fun resultKinds(): Set<String> = rule.onAllNodes(
        SemanticsMatcher("palette result") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("palette_result_") == true }
    ).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix("palette_result_").substringBefore(':') }.toSet()

    /**
     * Waits for the row with the full key, such as palette_result_goto:3, then expects the click
     * to close the palette.
     */
    private fun clickResult(key: String) {
        waitUntil { exists("palette_result_$key") }
        rule.onNodeWithTag("palette_result_$key").performClick()
        rule.onNodeWithTag("command_palette").assertDoesNotExist()
    }

    @Test fun paletteModeChipsFilterTheResults() {
        openFile("greeter.kt", "fun greet() {}\n")
        openPalette("gre")
        // ALL searches symbols, files, lines and actions at once.
        waitUntil { resultKinds().containsAll(listOf("sym", "file", "line")) }
        // resultKinds cuts each tag at the first colon after the prefix, so
        // palette_result_line:2:11 counts as line; all keeps ALL's kinds to compare against later.
        val all = resultKinds()
        mapOf(
            PaletteMode.FILES to setOf("file"),
            PaletteMode.FUNCTIONS to setOf("sym"),
            PaletteMode.IN_FILE to setOf("line"),
            PaletteMode.ALL to all,
        ).forEach { (mode, kinds) ->
            rule.onNodeWithTag("command_palette_mode_${mode.name}").performClick().assertIsSelected()
            // Each chip must show exactly its own kinds; for the query gre in greeter.kt, FILES
            // shows only file rows and ALL comes back to the set seen before.
            waitUntil { resultKinds() == kinds }
        }
        // The query is cleared after COMMANDS is chosen, and every row left must be a command.
        rule.onNodeWithTag("command_palette_mode_COMMANDS").performClick().assertIsSelected()
        rule.onNodeWithTag("command_palette_query").performTextClearance()
        waitUntil { resultKinds() == setOf("cmd") }
    }

    @Test fun paletteFileResultOpensTheFile() {
        // The file is only written, never opened, so the palette must find it by name.
        val other = File(model.workspaceRootPath, "other.md").apply { writeText("# Other\n") }
        openPalette("other")
        // File keys carry the absolute path after file:.
        clickResult("file:${other.absolutePath}")
        waitUntil { model.activeDocumentSummary.value?.title == "other.md" }
    }

    @Test fun paletteSymbolResultJumpsToTheKotlinFun() {
        val content = "val a = 1\n\nfun greet() {}\n"
        openFile("sym.kt", content)
        openPalette("@greet")
        // Symbol keys are sym, document id, offset and name; greet starts at offset 15, after val
        // a = 1 and its newline (10), the blank line (1) and fun with a space (4).
        val key = "sym:${model.activeDocumentSummary.value!!.id}:${content.indexOf("greet")}:greet"
        clickResult(key)
        // The jump puts the caret at the start of the name, offset 15.
        waitUntil { caret?.start == content.indexOf("greet") }
    }

    @Test fun paletteLineMatchSelectsTheMatch() {
        openFile("lines.txt", "alpha\nbeta gamma\n")
        openPalette("/gamma")
        clickResult("line:2:11")
        // The whole match is selected, from 11 to 11 + 5 = 16.
        waitUntil { caret?.start == 11 && caret?.end == 16 }
    }

    @Test fun paletteColonNumberGoesToTheLine() {
        openFile("goto.txt", "one\ntwo\nthree\n")
        openPalette(":3")
        clickResult("goto:3")
        waitUntil { caret?.start == 8 }
    }

    @Test fun paletteBackAndTapOutsideDismissIt() {
        openPalette("x")
        // The palette is a dialog window, so back is sent on the UI thread to the latest dialog
        // Robolectric tracked.
        rule.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() }
        waitUntil { !model.commandPaletteState.value.isVisible }
        rule.onNodeWithTag("command_palette").assertDoesNotExist()
        openPalette("x")
        // The click lands 20 px above the bottom edge of the dialog node, a spot the test expects
        // to dismiss the palette like a tap outside it.
        rule.onNode(isDialog()).performTouchInput { click(bottomCenter - Offset(0f, 20f)) }
        waitUntil { !model.commandPaletteState.value.isVisible }
        rule.onNodeWithTag("command_palette").assertDoesNotExist()
    }

    // ---- Dialogs ----

    @Test fun newFileDialogWritesThePickedLanguagesTemplate() {
        // Starts from the empty-state card, with no file open.
        rule.onNodeWithTag("empty_new_file_card").performClick()
        // A name with no extension, so the file's language can come only from the picker.
        rule.onNodeWithTag("new_file_name_field").performTextInput("starter")
        rule.onNodeWithTag("new_file_language_field").performClick()
        // The python option is scrolled into view before the click, since the list need not show
        // it at first.
        rule.onNodeWithTag("new_file_language_python").performScrollTo().performClick()
        rule.onNodeWithTag("new_file_create_button").performClick()
        waitUntil { model.activeDocumentSummary.value?.title == "starter" }
        val python = LanguageRegistry.findById("python")
        // The new file's body must equal python's starter template exactly.
        assertEquals(python.starterTemplate, File(model.workspaceRootPath, "starter").readText())
        assertEquals("python", model.activeDocumentSummary.value!!.language.id)
    }

    @Test fun promptCancelClosesWithoutCreating() {
        openDrawer()
        // Cancelling a new-folder prompt must close it and leave no folder named unwanted on disk.
        rule.onNodeWithTag("local_new_folder_button").performClick()
        rule.onNodeWithTag("prompt_text_field").performTextInput("unwanted")
        rule.onNodeWithTag("prompt_cancel_button").performClick()
        rule.onNodeWithTag("prompt_text_field").assertDoesNotExist()
        assertFalse(File(model.workspaceRootPath, "unwanted").exists())
    }

    @Test fun languagePickerCategoryChipFiltersTheList() {
        openFile("pick.txt", "")
        rule.onNodeWithTag("language_badge_button").performClick()
        // WEB must list css and leave kotlin out.
        rule.onNodeWithTag("language_category_WEB").performClick()
        waitUntil { exists("language_option_css") && !exists("language_option_kotlin") }
        rule.onNodeWithTag("language_category_all").performClick()
        // The list is found as the scrollable node holding the css option; scrolling to the key
        // kotlin brings that row into composition, which a lazy list needs before assertExists can
        // see it.
        rule.onNode(hasScrollToKeyAction() and hasAnyDescendant(hasTestTag("language_option_css"))).performScrollToKey("kotlin")
        rule.onNodeWithTag("language_option_kotlin").assertExists()
    }

    // ---- Settings ----

    @Test fun settingsLayoutControlsAreStoredAndApplied() {
        // One line of 300 characters runs far past the 411 dp screen, so without word wrap the
        // editor sits in a sideways-scrolling container.
        openFile("long.txt", "x".repeat(300))
        openSettings()
        rule.onNodeWithTag("settings_font_size_up").performClick()
        // One step up must store 15, and the editor's own layout must then use 15 sp.
        waitUntil { model.settings.value.fontSizeSp == 15 }
        rule.onNodeWithText("15 sp").assertExists()
        assertEquals(15.sp, editorLayout().layoutInput.style.fontSize)
        rule.onNodeWithTag("settings_tab_size_8").performClick()
        waitUntil { model.settings.value.tabSize == 8 }
        rule.onNodeWithText("Spaces: 8").assertExists()
        // Matches a node with a horizontal scroll range that holds the editor field; it must exist
        // before word wrap and be gone after it.
        val sideScroll = SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange) and
            hasAnyDescendant(hasTestTag("code_editor_field"))
        rule.onNode(sideScroll).assertExists()
        rule.onNodeWithTag("settings_word_wrap").performScrollTo().performClick()
        waitUntil { model.settings.value.wordWrap && rule.onAllNodes(sideScroll).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag("settings_line_numbers").performScrollTo().performClick()
        // Turning line numbers off must remove the gutter as well as change the setting.
        waitUntil { !model.settings.value.showLineNumbers && !exists("line_number_gutter") }
        rule.onNodeWithTag("settings_accessory_bar").performScrollTo().performClick()
        // Hiding the accessory bar takes the undo button away with it.
        waitUntil { !model.settings.value.showAccessoryBar && !exists("undo_button") }
    }

    @Test fun settingsBehaviourControlsAreStoredAndApplied() {
        openFile("b.kt", "")
        openSettings()
        // One tap each turns auto indent and auto complete off, since the stored values checked
        // below must be false.
        rule.onNodeWithTag("settings_auto_indent").performScrollTo().performClick()
        rule.onNodeWithTag("settings_auto_complete").performScrollTo().performClick()
        rule.onNodeWithTag("settings_theme_mode_dark").performScrollTo().performClick()
        // The settings screen must still be showing after the theme changes.
        waitUntil { model.settings.value.themeMode == ThemeMode.DARK && exists("settings_font_size_value") }
        rule.onNodeWithText("Dark in use").assertExists()
        // The palette chip must not be marked Selected before the tap, and must be after it.
        rule.onNodeWithTag("settings_palette_fireside_cozy").performScrollTo()
            .assert(!hasContentDescription("Selected")).performClick()
        waitUntil { model.settings.value.run { !autoIndent && !autoComplete && syntaxPaletteId == "fireside_cozy" } }
        rule.onNodeWithTag("settings_palette_fireside_cozy").assert(hasContentDescription("Selected"))
        val field = rule.onNodeWithTag("code_editor_field")
        // Text goes in three parts so the newline arrives as an edit of its own.
        field.performTextInput("if (x) {")
        field.performTextInput("\n")
        field.performTextInput("wh")
        // Exactly the typed text: with auto indent off, no indentation follows the brace line.
        waitUntil { text == "if (x) {\nwh" }
        // Longer than the completion debounce on the looper's clock.
        val later = SystemClock.uptimeMillis() + 500
        waitUntil { SystemClock.uptimeMillis() > later }
        // With auto complete off, no while suggestion may appear for wh, even after the wait.
        assertFalse(exists("completion_item_while"))
    }

    @Test fun aboutCardButtonsStartTheirOutsideActivities() {
        openSettings()
        rule.onNodeWithTag("about_feedback_button").performScrollTo().performClick()
        // nextStartedActivity takes a recorded intent off Robolectric's list, so each button's
        // intent is read right after its tap.
        val mail = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        rule.onNodeWithTag("about_website_button").performScrollTo().performClick()
        val web = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https", web.data!!.scheme)
    }

    // ---- Editor ----

    @Test fun completionChipAppliesTheSuggestion() {
        openFile("words.txt", "greeting\n")
        // greeting and its newline are 9 characters, so offset 9 puts the caret on the empty
        // second line.
        model.jumpToSelection(9)
        rule.onNodeWithTag("code_editor_field").performTextInput("gre")
        // gre must bring up greeting, a word already in the document, as a completion chip.
        waitUntil { exists("completion_item_greeting") }
        rule.onNodeWithTag("completion_item_greeting").performClick()
        // Applying the chip turns the typed gre into the whole word.
        waitUntil { text == "greeting\ngreeting" }
    }

    @Test fun quickSymbolChipInsertsPairWithCaretInside() {
        openFile("q.txt", "")
        // The ( ) chip inserts both brackets and leaves the caret between them, at offset 1.
        rule.onNodeWithTag("quick_symbol_( )").performScrollTo().performClick()
        waitUntil { text == "()" && caret?.start == 1 }
    }

    @Test fun undoAndRedoButtonsStepThroughTheHistory() {
        openFile("u.txt", "")
        rule.onNodeWithTag("code_editor_field").performTextInput("abc")
        waitUntil { text == "abc" }
        // A single undo must take back all three characters typed in one input.
        rule.onNodeWithTag("undo_button").performClick()
        waitUntil { text == "" }
        rule.onNodeWithTag("redo_button").performClick()
        waitUntil { text == "abc" }
    }

    @Test fun findBarReplaceAllReplacesEveryMatch() {
        openFile("r.txt", "cat and cat\n")
        rule.onNodeWithTag("search_button").performClick()
        rule.onNodeWithTag("find_input").performTextInput("cat")
        rule.onNodeWithTag("replace_input").performTextInput("dog")
        // Waits for both cat matches to be found before replacing.
        waitUntil { model.findReplaceState.value.matches.size == 2 }
        rule.onNodeWithText("Replace All").performClick()
        waitUntil { text == "dog and dog\n" }
    }

    @Test fun gutterTapMovesTheCaretToTheLineStart() {
        openFile("g.txt", "one\ntwo\nthree")
        // The caret starts at 13, the end of three, so a move to 4 can only come from the tap.
        model.jumpToSelection(13)
        val layout = editorLayout()
        // The tap's y is 14 dp plus the middle of the second line, two, as the editor's layout
        // places it.
        val y = with(rule.density) { 14.dp.toPx() } + (layout.getLineTop(1) + layout.getLineBottom(1)) / 2
        rule.onNodeWithTag("line_number_gutter").performTouchInput { click(Offset(centerX, y)) }
        // Line two starts at offset 4, after one and its newline.
        waitUntil { caret?.start == 4 }
    }
}
