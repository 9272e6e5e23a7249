/*
 * Draws the editor's root screen: a full-size box that sends preview key events to the view model
 * and hosts the main body, then, drawn on top of it, an image preview dialog and whichever dialog
 * or sheet the active modal names. Most screen state arrives as Compose State objects that are
 * only passed through to the body. The modal state is both read here and written back by the
 * dismiss, submit and fallback paths. Small helpers forward picker results to the view model only
 * when the picker returned something.
 */
package com.example

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.example.data.local.EditorSettings
import com.example.data.remote.FtpLogEntry
import com.example.ui.components.ExplorerTab
import com.example.ui.components.FtpConsoleSheet
import com.example.ui.components.FtpServerEditorSheet
import com.example.ui.components.ImagePreviewDialog
import com.example.ui.components.LanguagePickerSheet
import com.example.ui.components.NewFileDialog
import com.example.ui.components.SettingsSheet
import com.example.ui.components.SimpleTextPromptDialog
import com.example.ui.theme.SyntaxPalette
import com.example.ui.viewmodel.EditorViewModel
import com.example.ui.viewmodel.ImagePreviewState
import com.example.ui.viewmodel.TopBarDocumentSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading value during composition subscribes the caller, so a tab change recomposes it.
 */
private fun explorerTabOf(state: MutableState<ExplorerTab>): ExplorerTab = state.value

/**
 * Read during composition, so every change of the modal recomposes the dialog switch below.
 */
private fun activeModalOf(state: MutableState<ActiveModal>): ActiveModal = state.value

/**
 * Ignores its argument and returns Unit, so it fits any Boolean callback that needs no reaction.
 */
private fun noOpBooleanCallback(@Suppress("UNUSED_PARAMETER") value: Boolean) = Unit

private fun onDeviceUriPicked(
    model: EditorViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    uri: Uri?,
) {
    // A cancelled picker yields null, which leaves the model and the drawer untouched.
    if (uri != null) {
        model.openSafUri(uri)
        // close() suspends while the drawer animates, so it runs in the given scope and only after
        // a document was opened.
        scope.launch { drawerState.close() }
    }
}

private fun onExportUriPicked(model: EditorViewModel, uri: Uri?) {
    // Export starts only when a destination was chosen.
    if (uri != null) {
        model.exportActiveToSafUri(uri)
    }
}

private fun onUploadUrisPicked(model: EditorViewModel, uris: List<Uri>) {
    // An empty list means nothing was selected, so no upload call is made.
    if (uris.isNotEmpty()) {
        model.uploadDeviceUrisToRemote(uris)
    }
}

/**
 * Wraps the body with a key hook and lays the modal overlays after it, so they draw above the
 * body; it also passes palette, wordWrap and lineNumbers to the settings sheet.
 */
@Composable
private fun VeloCodeAppContent(
    model: EditorViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    lineNumbers: Boolean,
    palette: SyntaxPalette,
    wordWrap: Boolean,
    openDocumentLauncher: ManagedActivityResultLauncher<*, *>,
    openTreeLauncher: ManagedActivityResultLauncher<*, *>,
    explorerTabState: MutableState<ExplorerTab>,
    fileTreeState: State<*>,
    openFilesState: State<*>,
    modalState: MutableState<ActiveModal>,
    statusState: State<*>,
    cursorState: State<*>,
    searchState: State<*>,
    remoteState: State<*>,
    deviceState: State<*>,
    documentSummaryState: State<TopBarDocumentSummary?>,
    uploadLauncher: ManagedActivityResultLauncher<*, *>,
    settingsState: State<EditorSettings>,
    ftpStatusState: State<*>,
    snackbarHostState: SnackbarHostState,
    messagesState: State<*>,
    tabsState: State<*>,
    breadcrumbState: State<*>,
    recentState: State<*>,
    imagePreviewState: State<ImagePreviewState?>,
    ftpLogState: State<List<FtpLogEntry>>,
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent(remember(model) { model::onPreviewKeyEvent })
    ) {
        // Arguments are positional and must follow the body's parameter order; the final this
        // hands over the BoxWithConstraints scope with its measured constraints.
        VeloCodeAppBody(
            drawerState,
            scope,
            model,
            openDocumentLauncher,
            openTreeLauncher,
            lineNumbers,
            explorerTabState,
            fileTreeState,
            openFilesState,
            modalState,
            statusState,
            cursorState,
            searchState,
            remoteState,
            deviceState,
            palette,
            wordWrap,
            documentSummaryState,
            uploadLauncher,
            settingsState,
            ftpStatusState,
            snackbarHostState,
            messagesState,
            tabsState,
            breadcrumbState,
            recentState,
            this
        )
    }

    // A null preview shows no dialog, and dismissing the dialog goes through the model.
    imagePreviewOf(imagePreviewState)?.let { preview ->
        ImagePreviewDialog(preview, model::dismissImagePreview)
    }

    // Show the dialog or sheet named by the active modal
    when (val modal = activeModalOf(modalState)) {
        // No modal means nothing extra is drawn.
        ActiveModal.None -> Unit
        is ActiveModal.NewFile -> {
            // The modal's isRemote flag picks the title and is passed with the dialog's own
            // isRemote to submitNewFile.
            val title = if (modal.isRemote) "New Remote File" else "New Local File"
            NewFileDialog(
                title,
                { dismissNewFile(modalState) },
                { name, language, isRemote ->
                    submitNewFile(modal, model, scope, modalState, drawerState, name, language, isRemote)
                }
            )
        }
        is ActiveModal.NewFolder -> {
            // The folder title follows the same isRemote choice as the new-file dialog.
            val title = if (modal.isRemote) "New Remote Folder" else "New Local Folder"
            SimpleTextPromptDialog(
                title,
                "Folder name",
                confirmText = "Create",
                onDismiss = { dismissNewFolder(modalState) },
                onConfirm = { name -> submitNewFolder(modal, model, modalState, name) }
            )
        }
        is ActiveModal.RenameLocal -> {
            // The field is prefilled with the local item's current name.
            SimpleTextPromptDialog(
                "Rename",
                "New name",
                modal.item.name,
                "Rename",
                onDismiss = { dismissRename(modalState) },
                onConfirm = { name -> submitRename(model, modal, modalState, name) }
            )
        }
        is ActiveModal.RenameRemote -> {
            // The field is prefilled with the remote entry's current name.
            SimpleTextPromptDialog(
                "Rename Remote Item",
                "New name",
                modal.entry.name,
                "Rename",
                onDismiss = { dismissRemoteRename(modalState) },
                onConfirm = { name -> submitRemoteRename(model, modal, modalState, name) }
            )
        }
        ActiveModal.GoToLine -> {
            // numericOnly limits the field to digits before the value reaches submitGoToLine.
            SimpleTextPromptDialog(
                "Go to Line",
                "Line number",
                confirmText = "Jump",
                numericOnly = true,
                onDismiss = { dismissGoToLine(modalState) },
                onConfirm = { line -> submitGoToLine(model, modalState, line) }
            )
        }
        // The fallback sets the modal to None during composition, which triggers one more
        // recomposition that then draws nothing.
        ActiveModal.LanguagePicker -> {
            // Without an active document there is nothing to pick a language for
            documentSummaryOf(documentSummaryState)?.let { summary ->
                LanguagePickerSheet(
                    summary.language,
                    model::setActiveLanguage,
                    { dismissLanguagePicker(modalState) }
                )
            } ?: setActiveModal(modalState, ActiveModal.None)
        }
        is ActiveModal.FtpServerForm -> {
            // The sheet gets the modal's existing server and a test callback; save passes the
            // server and the sheet's connect flag to saveFtpServer.
            FtpServerEditorSheet(
                modal.existing,
                model::testFtpServer,
                { server, connect -> saveFtpServer(model, server, connect) },
                { dismissFtpServer(modalState) }
            )
        }
        ActiveModal.FtpConsole -> {
            // Shows the current log entries, and clearing goes straight to the model.
            FtpConsoleSheet(
                ftpLogOf(ftpLogState),
                model::clearFtpLog,
                { dismissFtpConsole(modalState) }
            )
        }
        ActiveModal.Settings -> {
            // Nearly every control maps straight to a model setter; the one text-based callback
            // runs through updateSettingFromText together with the current wordWrap value.
            SettingsSheet(
                settingsOf(settingsState),
                lineNumbers,
                palette.id,
                model::setFontSize,
                { value -> updateSettingFromText(model, wordWrap, value) },
                model::setTabSize,
                model::setWordWrap,
                model::setShowLineNumbers,
                model::setAutoIndent,
                model::setAutoSave,
                model::setHighlightCurrentLine,
                model::setShowWhitespace,
                { dismissSettings(modalState) }
            )
        }
    }
}
