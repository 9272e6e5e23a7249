/*
 * Drives the real MainActivity under Robolectric on a 411 by 891 dp screen, and in
 * MainActivityWideTest on a 900 by 600 dp one, and checks that each shell control reaches its
 * view-model state, its file on disk or its modal. Each test acts through test tags, then polls
 * the model's state values or files under workspaceRootPath with waitUntil, which wraps the rule's
 * idleUntil. Most editor tests first call createFile, which opens a document through the dashboard
 * card and the new-file dialog. The rule's model, idleUntil, exists and leaveStoresAsFound helpers
 * are shared with the remote tests, and the After hook runs leaveStoresAsFound after every test.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.core.view.WindowCompat
import com.example.data.local.ThemeMode
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The shell's jobs through the real MainActivity: each control reaches its view-model call or modal. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * A fresh MainActivity is launched for each test, and model and every helper below go through
     * this rule.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read calls rule.model again instead of keeping a value captured when the
     * test class was built.
     */
    private val model get() = rule.model

    private fun waitUntil(cond: () -> Boolean) = rule.idleUntil(cond = cond)

    private fun exists(tag: String) = rule.exists(tag)

    /**
     * JUnit runs an After method after each test, failed ones included, so this cleanup also
     * follows a test that fails partway.
     */
    @After fun leaveStoresAsFound() = rule.leaveStoresAsFound()

    /** Creates and opens a local file through the dashboard card and the new-file dialog. */
    private fun createFile(name: String) {
        rule.onNodeWithTag("empty_new_file_card").performClick()
        rule.onNodeWithTag("new_file_name_field").performTextInput(name)
        rule.onNodeWithTag("new_file_create_button").performClick()
        // Returns only once the new document is the active one, so callers can type into
        // code_editor_field right away; if the opened title differs from name, this wait never
        // succeeds.
        waitUntil { model.activeDocumentSummary.value?.title == name }
    }

    @Test fun dashboardNewFileCreatesAndOpensIt() {
        createFile("hello.kt")
        rule.onNodeWithTag("new_file_name_field").assertDoesNotExist()
        // The new file lands directly in the workspace root, not in a subfolder.
        assertTrue(File(model.workspaceRootPath, "hello.kt").isFile)
        waitUntil { exists("code_editor_field") }
    }

    @Test fun typedTextIsSavedByTheTopBarSaveButton() {
        createFile("notes.txt")
        // Typing alone writes nothing to disk; the test clicks save, then polls the file until the
        // typed text shows up.
        rule.onNodeWithTag("code_editor_field").performTextInput("typed here")
        rule.onNodeWithTag("save_button").performClick()
        waitUntil { File(model.workspaceRootPath, "notes.txt").readText().contains("typed here") }
    }

    @Test fun searchButtonOpensFindBarAndBackClosesIt() {
        createFile("find.txt")
        rule.onNodeWithTag("search_button").performClick()
        rule.onNodeWithTag("find_input").assertIsDisplayed()
        // Back goes through the activity's OnBackPressedDispatcher on the UI thread, and the
        // result is read from the model's find state.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitUntil { !model.findReplaceState.value.isVisible }
    }

    @Test fun tabStripPlusOpensNewFileDialogAndCancelClosesIt() {
        // Needs no open document: the plus brings up the same new-file dialog as the dashboard
        // card.
        rule.onNodeWithTag("new_tab_button").performClick()
        rule.onNodeWithTag("new_file_name_field").assertIsDisplayed()
        rule.onNodeWithTag("new_file_cancel_button").performClick()
        rule.onNodeWithTag("new_file_name_field").assertDoesNotExist()
    }

    @Test fun tabClickSwitchesTheActiveDocument() {
        createFile("a.txt")
        // The first tab's id is captured before the second file becomes the active document.
        val first = model.activeDocumentSummary.value!!.id
        rule.onNodeWithTag("new_tab_button").performClick()
        rule.onNodeWithTag("new_file_name_field").performTextInput("b.txt")
        rule.onNodeWithTag("new_file_create_button").performClick()
        waitUntil { model.activeDocumentSummary.value?.title == "b.txt" }
        // Clicked at its start, away from the close button at its end.
        rule.onNodeWithTag("file_tab_$first").performTouchInput { click(centerLeft + Offset(12f, 0f)) }
        waitUntil { model.activeDocumentSummary.value?.id == first }
    }

    @Test fun paletteRunsAnActionOfTheShell() {
        rule.onNodeWithTag("command_palette_button").performClick()
        // The query starts with '>', and the wait expects the row tagged with the settings
        // command's cmd: id.
        rule.onNodeWithTag("command_palette_query").performTextInput(">settings")
        waitUntil { exists("palette_result_cmd:OPEN_SETTINGS") }
        rule.onNodeWithTag("palette_result_cmd:OPEN_SETTINGS").performClick()
        // The palette is already gone right after the click, before the settings screen is
        // checked.
        rule.onNodeWithTag("command_palette").assertDoesNotExist()
        waitUntil { exists("settings_font_size_value") }
    }

    @Test fun themeModeChipStoresModeAndRestylesSystemBars() {
        val window = rule.activity.window
        val bars = WindowCompat.getInsetsController(window, window.decorView)
        // Without a night qualifier the app starts with light status bars, which means dark icons
        // on a light bar.
        assertTrue(bars.isAppearanceLightStatusBars)
        rule.onNodeWithTag("theme_menu_button").performClick()
        rule.onNodeWithTag("theme_mode_dark").performClick()
        waitUntil { model.settings.value.themeMode == ThemeMode.DARK }
        // The bar style is polled on its own, after the stored mode has changed.
        waitUntil { !bars.isAppearanceLightStatusBars }
    }

    /**
     * Adds the night qualifier to the class's w411dp-h891dp configuration, for this test only.
     */
    @Config(qualifiers = "+night")
    @Test fun systemDarkFlagDarkensTheSystemBarsInSystemMode() {
        val window = rule.activity.window
        // Nothing is clicked: the default mode is SYSTEM, and with the system in night mode the
        // bars are already dark at launch.
        assertEquals(ThemeMode.SYSTEM, model.settings.value.themeMode)
        assertFalse(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
    }

    @Test fun menuButtonOpensDrawerAndBackClosesIt() {
        // The drawer's content exists while the drawer is closed but is not displayed, so the
        // check is assertIsNotDisplayed rather than assertDoesNotExist.
        rule.onNodeWithTag("explorer_tab_local").assertIsNotDisplayed()
        rule.onNodeWithTag("drawer_toggle_button").performClick()
        rule.onNodeWithTag("explorer_tab_local").assertIsDisplayed()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithTag("explorer_tab_local").assertIsNotDisplayed()
    }

    @Test fun drawerNewFolderPromptCreatesFolder() {
        rule.onNodeWithTag("drawer_toggle_button").performClick()
        // The new-folder button opens SimpleTextPromptDialog, whose field and confirm tags the
        // next steps use.
        rule.onNodeWithTag("local_new_folder_button").performClick()
        rule.onNodeWithTag("prompt_text_field").performTextInput("src")
        rule.onNodeWithTag("prompt_confirm_button").performClick()
        waitUntil { File(model.workspaceRootPath, "src").isDirectory }
        // Checked once the folder exists: by then the prompt has been dismissed.
        rule.onNodeWithTag("prompt_text_field").assertDoesNotExist()
    }

    @Test fun uploadWithoutConnectionShowsRemoteTabAndHint() {
        createFile("up.txt")
        rule.onNodeWithTag("more_menu_button").performClick()
        // With no FTP connection the upload switches the drawer to the selected REMOTE tab and
        // shows a hint.
        rule.onNodeWithText("Upload to FTP").performClick()
        rule.onNodeWithTag("explorer_tab_remote").assertIsDisplayed().assertIsSelected()
        // The hint is looked up by text with fetchSemanticsNodes, which returns an empty list
        // instead of failing while the text is not there yet.
        waitUntil { rule.onAllNodesWithText("Connect to an FTP server first to upload").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun deviceFilePickerResultOpensDocument() {
        val picked = File(rule.activity.cacheDir, "picked.py").apply { writeText("print(1)\n") }
        rule.onNodeWithTag("empty_open_device_card").performClick()
        // Robolectric records the intent the card started for a result instead of showing a
        // picker, and the test answers it below with a file Uri.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        rule.runOnUiThread {
            // receiveResult runs on the UI thread and hands RESULT_OK with the picked Uri to the
            // activity's result callback.
            shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        waitUntil { model.activeDocumentSummary.value?.title == "picked.py" }
    }

    @Test fun exportCopyWritesTheActiveDocumentToThePickedFile() {
        createFile("export.txt")
        rule.onNodeWithTag("code_editor_field").performTextInput("exported")
        rule.onNodeWithTag("more_menu_button").performClick()
        rule.onNodeWithText("Export Copy").performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // The create-document request suggests the active document's title as the file name.
        assertEquals("export.txt", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        // The target exists and is empty before the result is delivered, so any text found in it
        // afterwards was written by the export.
        val target = File(rule.activity.cacheDir, "copy.txt").apply { writeText("") }
        rule.runOnUiThread {
            shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        }
        waitUntil { target.readText().contains("exported") }
    }

    @Test fun overflowGoToLineMovesTheCaret() {
        createFile("lines.txt")
        rule.onNodeWithTag("code_editor_field").performTextInput("one\ntwo\nthree")
        rule.onNodeWithTag("more_menu_button").performClick()
        rule.onNodeWithText("Go to Line").performClick()
        // Go to Line uses the same prompt dialog as the new-folder button, so its field and
        // confirm tags are reused.
        rule.onNodeWithTag("prompt_text_field").performTextInput("2")
        rule.onNodeWithTag("prompt_confirm_button").performClick()
        rule.onNodeWithTag("prompt_text_field").assertDoesNotExist()
        waitUntil { model.findActiveDocument()?.textFieldValue?.selection?.start == 4 }
    }

    @Test fun overflowToggleCommentCommentsTheLine() {
        createFile("c.kt")
        rule.onNodeWithTag("code_editor_field").performTextInput("val x = 1")
        rule.onNodeWithTag("more_menu_button").performClick()
        rule.onNodeWithText("Toggle Comment").performClick()
        // For a .kt file the line gains a "// " prefix, and the check reads the model's text
        // rather than the screen.
        waitUntil { model.findActiveDocument()?.textFieldValue?.text?.contains("// val x = 1") == true }
    }

    @Test fun languageBadgePicksTheDocumentLanguage() {
        createFile("script.txt")
        rule.onNodeWithTag("language_badge_button").performClick()
        // The Python option can sit below the visible part of the list, so it is scrolled to
        // before the click.
        rule.onNodeWithTag("language_option_python").performScrollTo().performClick()
        waitUntil { model.activeDocumentSummary.value?.language?.id == "python" }
    }

    @Test fun themeMenuPaletteAndSettingsSwitchesReachTheirSetters() {
        rule.onNodeWithTag("theme_menu_button").performClick()
        rule.onNodeWithTag("theme_option_fireside_cozy").performClick()
        waitUntil { model.settings.value.syntaxPaletteId == "fireside_cozy" }
        // The snapshot is taken after the palette change, so each later wait compares one flag
        // with its value before the switch.
        val before = model.settings.value
        rule.onNodeWithTag("more_menu_button").performClick()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithTag("settings_auto_complete").performScrollTo().performClick()
        waitUntil { model.settings.value.autoComplete != before.autoComplete }
        rule.onNodeWithTag("settings_accessory_bar").performScrollTo().performClick()
        waitUntil { model.settings.value.showAccessoryBar != before.showAccessoryBar }
        // Picking a palette and flipping both switches leaves the theme mode as it was.
        assertEquals(before.themeMode, model.settings.value.themeMode)
    }

    /**
     * performKeyInput is an experimental test API, which needs the opt-in.
     */
    @OptIn(ExperimentalTestApi::class)
    @Test fun ctrlPOpensThePalette() {
        createFile("keys.txt")
        // The click focuses the editor, so Ctrl+P arrives while the editor has focus.
        rule.onNodeWithTag("code_editor_field").performClick()
            .performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.P) } }
        waitUntil { model.commandPaletteState.value.isVisible }
    }

    @Test fun closedTabReopensFromTheRecentList() {
        createFile("recent.txt")
        val id = model.activeDocumentSummary.value!!.id
        rule.onNodeWithTag("file_tab_close_$id").performClick()
        // The closed tab was the only one, so no document is active afterwards.
        waitUntil { model.activeDocumentSummary.value == null }
        // The "created" snackbar still covers the bottom row, so the row's click action is used.
        rule.onNode(hasText("recent.txt") and hasText("Local Workspace")).performScrollTo()
            .performSemanticsAction(SemanticsActions.OnClick)
        waitUntil { model.activeDocumentSummary.value?.title == "recent.txt" }
    }

    @Test fun drawerFileOpensAndClosesTheDrawer() {
        // The file is written straight to disk, so refreshLocalDirectory is called to make the
        // explorer list side.txt.
        File(model.workspaceRootPath, "side.txt").writeText("side")
        model.refreshLocalDirectory()
        rule.onNodeWithTag("drawer_toggle_button").performClick()
        rule.onNodeWithTag("local_item_side.txt").performClick()
        waitUntil { model.activeDocumentSummary.value?.title == "side.txt" }
        // On the narrow layout, opening a file from the drawer also closes the drawer.
        rule.onNodeWithTag("explorer_tab_local").assertIsNotDisplayed()
    }
}

/** The wide layout: the explorer is a permanent side panel and the top bar has no drawer button. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h600dp")
class MainActivityWideTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * At 900 dp wide the explorer shows without a toggle, and the empty dashboard is displayed
     * beside it.
     */
    @Test fun explorerIsPermanentBesideTheEditor() {
        rule.onNodeWithTag("explorer_tab_local").assertIsDisplayed()
        rule.onNodeWithTag("drawer_toggle_button").assertDoesNotExist()
        rule.onNodeWithTag("empty_new_file_card").assertIsDisplayed()
    }
}
