/*
 * Gathers small helpers for the main screen's composables. Two functions close the
 * find-and-replace panel through the view model. The rest are one-line accessors that read or
 * write Compose state. Each reader returns state.value, so when it runs during composition Compose
 * records the read and recomposes the caller after that state changes. Each setter assigns value,
 * which invalidates the composables that read it.
 */
package com.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.example.data.local.EditorSettings
import com.example.data.local.FtpServerEntity
import com.example.data.local.RecentFileEntity
import com.example.data.remote.ConnectionState
import com.example.data.remote.FtpLogEntry
import com.example.data.remote.RemoteEntry
import com.example.data.remote.TransferProgress
import com.example.data.workspace.LocalFileItem
import com.example.syntax.CompletionContext
import com.example.ui.components.ExplorerTab
import com.example.ui.viewmodel.CommandPaletteState
import com.example.ui.viewmodel.EditorViewModel
import com.example.ui.viewmodel.FindReplaceState
import com.example.ui.viewmodel.ImagePreviewState
import com.example.ui.viewmodel.OpenDocument
import com.example.ui.viewmodel.TabHeaderItem
import com.example.ui.viewmodel.TopBarDocumentSummary

/**
 * Passes false to toggleFindReplace, the same call the nested variant makes, so both close paths
 * end in one view model method.
 */
internal fun ActiveCodeEditorSlot_hideFindReplace(model: EditorViewModel) {
    model.toggleFindReplace(false)
}

/**
 * Identical in effect to ActiveCodeEditorSlot_hideFindReplace, so changing how the panel closes
 * means updating both functions.
 */
internal fun ActiveCodeEditorSlot_hideFindReplaceNested(model: EditorViewModel) {
    model.toggleFindReplace(false)
}

/**
 * Returns the settings snapshot current at call time; a caller that keeps the result sees later
 * changes only by reading again.
 */
private fun currentSettings(state: State<EditorSettings>): EditorSettings = state.value

private fun tabHeaders(state: State<List<TabHeaderItem>>): List<TabHeaderItem> = state.value

private fun readText(state: State<String>): String = state.value

private fun topBarSummary(state: State<TopBarDocumentSummary>): TopBarDocumentSummary = state.value

private fun readLabel(state: State<String>): String = state.value

private fun localFiles(state: State<List<LocalFileItem>>): List<LocalFileItem> = state.value

private fun ftpServers(state: State<List<FtpServerEntity>>): List<FtpServerEntity> = state.value

private fun recentFiles(state: State<List<RecentFileEntity>>): List<RecentFileEntity> = state.value

private fun connectionState(state: State<ConnectionState>): ConnectionState = state.value

private fun remoteEntries(state: State<List<RemoteEntry>>): List<RemoteEntry> = state.value

private fun ftpLog(state: State<List<FtpLogEntry>>): List<FtpLogEntry> = state.value

private fun transferProgress(state: State<TransferProgress>): TransferProgress = state.value

private fun commandPalette(state: State<CommandPaletteState>): CommandPaletteState = state.value

/**
 * Same body as readFlagB; which flag is read depends only on the state the caller passes in.
 */
private fun readFlagA(state: State<Boolean>): Boolean = state.value

private fun readFlagB(state: State<Boolean>): Boolean = state.value

private fun imagePreview(state: State<ImagePreviewState>): ImagePreviewState = state.value

/**
 * Assignment replaces the selected tab, and composables that read this state are invalidated when
 * the stored value changes.
 */
private fun setExplorerTab(state: MutableState<ExplorerTab>, tab: ExplorerTab) { state.value = tab }

/**
 * Switching the shown modal goes through this setter; ActiveModal resolves from the com.example
 * package because it is not imported.
 */
private fun setActiveModal(state: MutableState<ActiveModal>, modal: ActiveModal) { state.value = modal }

private fun openDocument(state: State<OpenDocument>): OpenDocument = state.value

private fun findReplace(state: State<FindReplaceState>): FindReplaceState = state.value

/**
 * Like the other readers it caches nothing, so each call reads the state afresh.
 */
private fun completionContext(state: State<CompletionContext>): CompletionContext = state.value

private fun currentLongValue(state: State<Long>): Long = state.value

// Re-runs the editor slot with the same arguments when its scope is recomposed.
@Composable
internal fun ActiveCodeEditorSlotRestart(model: EditorViewModel, settings: EditorSettings, codeEditorEnabled: Boolean, onOpenCommandPalette: () -> Unit, onHideFindReplace: () -> Unit, modifier: Modifier) = ActiveCodeEditorSlot(model, settings, codeEditorEnabled, onOpenCommandPalette, onHideFindReplace, modifier)

// Re-runs the app screen with the same arguments when its scope is recomposed.
@Composable
internal fun VeloCodeAppRestart(model: EditorViewModel, onExit: (Boolean) -> Unit) = VeloCodeApp(model, onExit)
