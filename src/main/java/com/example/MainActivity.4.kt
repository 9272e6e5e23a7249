/*
 * Builds the editor's main screen and the helpers its controls call. The small helpers either
 * write a new ActiveModal into a shared MutableState, call the view model or launch a system
 * picker. mainScaffold puts editorTopBarContent, a snackbar host and mainContent into a Material3
 * Scaffold, passing the same state holders to each. Because the top bar and the content receive
 * one modalState, a dialog opened from either side is visible to both. Values flow down as State
 * objects that are read during composition, and user actions flow back through remembered lambdas.
 */
package com.example

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.data.local.FtpServerEntity
import com.example.data.remote.ConnectionState
import com.example.data.remote.RemoteEntry
import com.example.data.workspace.LocalFileItem
import com.example.ui.components.EditorTopBar
import com.example.ui.theme.SyntaxPalette
import com.example.ui.viewmodel.EditorViewModel
import com.example.ui.viewmodel.TopBarDocumentSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens the new-folder dialog with false, which is the non-remote form; openNewFolderRemote passes
 * true for the same dialog.
 */
private fun openNewFolderDialog(modalState: MutableState<ActiveModal>) { setActiveModal(modalState, ActiveModal.NewFolder(false)) }

/**
 * A single wildcard MIME pattern lets the picker offer files of every type.
 */
private fun pickAnyFile(launcher: ManagedActivityResultLauncher<Array<String>, *>) { launcher.launch(arrayOf("*/*")) }

private fun openRenameLocal(state: MutableState<ActiveModal>, item: LocalFileItem) { setActiveModal(state, ActiveModal.RenameLocal(item)) }

/**
 * A null server gives an empty form for a new profile, while openEditFtpServer passes an existing
 * entity to prefill it.
 */
private fun openNewFtpServer(state: MutableState<ActiveModal>) { setActiveModal(state, ActiveModal.FtpServerForm(null)) }

private fun openEditFtpServer(state: MutableState<ActiveModal>, server: FtpServerEntity) { setActiveModal(state, ActiveModal.FtpServerForm(server)) }

/**
 * Only the id is passed, so the view model removes the profile by its key and not by entity
 * equality.
 */
private fun deleteFtpServer(model: EditorViewModel, server: FtpServerEntity) { model.deleteServerProfile(server.id) }

private fun openRemoteEntry(
    model: EditorViewModel,
    readOnly: Boolean,
    scope: CoroutineScope,
    drawerState: DrawerState,
    entry: RemoteEntry,
) {
    // The view model handles directories and files; the drawer step below only depends on which
    // kind was tapped.
    model.openRemoteEntry(entry)
    // Opening a directory keeps the drawer open so the user can keep browsing, and read-only mode
    // also leaves it open. DrawerState.close suspends, so it runs in the given scope and is not
    // awaited.
    if (!entry.isDirectory && !readOnly) scope.launch { drawerState.close() }
}

private fun openRenameRemote(state: MutableState<ActiveModal>, entry: RemoteEntry) { setActiveModal(state, ActiveModal.RenameRemote(entry)) }

private fun openNewFileRemote(state: MutableState<ActiveModal>) { setActiveModal(state, ActiveModal.NewFile(true)) }

private fun openNewFolderRemote(state: MutableState<ActiveModal>) { setActiveModal(state, ActiveModal.NewFolder(true)) }

/**
 * Uses the same wildcard filter as pickAnyFile but goes to the upload launcher, so its result is
 * handled as an upload.
 */
private fun pickAnyFileForUpload(launcher: ManagedActivityResultLauncher<Array<String>, *>) { launcher.launch(arrayOf("*/*")) }

private fun openFtpConsole(state: MutableState<ActiveModal>) { setActiveModal(state, ActiveModal.FtpConsole) }

/**
 * Only forwards its arguments and holds no state of its own, so every state holder must be created
 * by the caller.
 */
@Composable
private fun mainScaffold(
    palette: SyntaxPalette,
    readOnly: Boolean,
    scope: CoroutineScope,
    drawerState: DrawerState,
    model: EditorViewModel,
    connectionState: State<ConnectionState>,
    autoSave: Boolean,
    summaryState: State<TopBarDocumentSummary>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    folderLauncher: ManagedActivityResultLauncher<Uri?, *>,
    settingsState: State<EditorSettings>,
    savingState: State<Boolean>,
    selectedState: MutableState<Set<String>>,
    snackbarState: SnackbarHostState,
    modalState: MutableState<ActiveModal>,
    uploadLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    fileListState: State<Result<List<LocalFileItem>>>,
    treeState: State<WorkspaceFileTreeNode?>,
    workspaceState: State<WorkspaceState?>,
) {
    // mainContent receives the Scaffold's paddingValues so its content is not drawn under the top
    // bar.
    Scaffold(
        topBar = {
            editorTopBarContent(
                palette = palette,
                readOnly = readOnly,
                scope = scope,
                drawerState = drawerState,
                model = model,
                connectionState = connectionState,
                autoSave = autoSave,
                summaryState = summaryState,
                importLauncher = importLauncher,
                folderLauncher = folderLauncher,
                settingsState = settingsState,
                savingState = savingState,
                selectedState = selectedState,
                snackbarState = snackbarState,
                modalState = modalState,
            )
        },
        snackbarHost = { snackbarHostContent(snackbarState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { paddingValues ->
        mainContent(
            model = model,
            readOnly = readOnly,
            drawerState = drawerState,
            folderLauncher = folderLauncher,
            scope = scope,
            uploadLauncher = uploadLauncher,
            fileListState = fileListState,
            treeState = treeState,
            modalState = modalState,
            summaryState = summaryState,
            settingsState = settingsState,
            connectionState = connectionState,
            workspaceState = workspaceState,
            selectedState = selectedState,
            paddingValues = paddingValues,
        )
    }
}

@Composable
private fun snackbarHostContent(state: SnackbarHostState) {
    SnackbarHost(hostState = state)
}

@Composable
private fun editorTopBarContent(
    palette: SyntaxPalette,
    readOnly: Boolean,
    scope: CoroutineScope,
    drawerState: DrawerState,
    model: EditorViewModel,
    connectionState: State<ConnectionState>,
    autoSave: Boolean,
    summaryState: State<TopBarDocumentSummary>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    folderLauncher: ManagedActivityResultLauncher<Uri?, *>,
    settingsState: State<EditorSettings>,
    savingState: State<Boolean>,
    selectedState: MutableState<Set<String>>,
    snackbarState: SnackbarHostState,
    modalState: MutableState<ActiveModal>,
) {
    // These values are read during composition, so any change in the source State recomposes the
    // top bar.
    val summary = topBarSummary(summaryState)
    val connection = connectionStateOf(connectionState)
    val themeMode = editorSettings(settingsState).themeMode
    val id = palette.id
    val saving = readFlag(savingState)
    val editable = !readOnly
    // Each remember key list sets when a lambda is rebuilt. Between changes, EditorTopBar gets the
    // same instances, which avoids needless recomposition.
    val action1 = remember(scope, drawerState) { { openDrawer(scope, drawerState) } }
    val action2 = remember(model) { model::newDocument }
    // The action runs runTopBarAction with the connection, selection and snackbar holders, so its
    // work depends on live state and not on values captured at build time.
    val action3 = remember(connectionState, model, readOnly, scope, drawerState) { {
        runTopBarAction(model, readOnly, scope, connectionState,
            selectedState, drawerState, snackbarState)
        } }
    val action4 = remember(model) { { editorActionOne(model) } }
    val action5 = remember(model) { { editorActionTwo(model) } }
    // With no keys, this lambda is built once and reused for the whole time the composable stays
    // in composition.
    val action6 = remember { { dismissActiveModal(modalState) } }
    // The theme id comes from EditorTopBar at call time. autoSave is a key, so toggling it
    // rebuilds the lambda with the new flag.
    val action7 = remember(model, autoSave) { { id: String -> applyEditorTheme(model, autoSave, id) } }
    val action8 = remember(model) { model::saveDocument }
    val action9 = remember { { dismissModalAndReset(modalState) } }
    val action11 = remember(model) { model::restoreRecoverySnapshot }
    // importLauncher and summaryState are passed in, so the document summary is read when the
    // picker opens and not when the lambda is built.
    val action12 = remember(summaryState, importLauncher) { { openFilePickerForState(importLauncher, summaryState) } }
    val action13 = remember { { clearPendingFile(modalState) } }
    val action14 = remember { { clearPendingEntry(modalState) } }
    val action15 = remember(folderLauncher) { { launchFolderPicker(folderLauncher) } }
    // The disabled open action is derived from readOnly, so every open entry point is blocked in
    // read-only mode.
    EditorTopBar(
        summaryState = summary, connectionState = connection,
        themeMode = themeMode, activeThemeId = id, isSaving = saving,
        openEnabled = editable, onMenu = action1, onNewDoc = action2,
        onWorkspaceDirectory = action3, onFindReplace = action4, onGoTo = action5,
        onFormat = action6, onSelectThemeId = action7,
        onSaveDocument = action8, onShowShortcuts = action9, onRecoverySnapshot = action11,
        onOpenLocal = action12, onDismissOpen = action13,
        onDismissSave = action14, onRunNativePicker = action15,
    )
}
