/*
 * Hosts the Compose app, laying it out edge-to-edge and restyling the system bars from the app's
 * dark-theme reports so bar icons contrast with the current theme.
 */
package com.example

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.local.EditorSettings
import com.example.data.local.FtpServerEntity
import com.example.data.local.RecentFileEntity
import com.example.data.remote.ConnectionState
import com.example.data.remote.FtpLogEntry
import com.example.data.remote.RemoteEntry
import com.example.data.remote.TransferProgress
import com.example.data.workspace.LocalFileItem
import com.example.syntax.CodeLanguage
import com.example.syntax.CommandPaletteEntry
import com.example.syntax.CompletionContext
import com.example.syntax.PaletteActionId
import com.example.ui.components.CodeEditorView
import com.example.ui.components.CommandPaletteDialog
import com.example.ui.components.EditorTopBar
import com.example.ui.components.EmptyWorkspaceView
import com.example.ui.components.ExplorerTab
import com.example.ui.components.FileTabsStrip
import com.example.ui.components.FindReplaceBar
import com.example.ui.components.FtpConsoleSheet
import com.example.ui.components.FtpServerEditorSheet
import com.example.ui.components.ImagePreviewDialog
import com.example.ui.components.LanguagePickerSheet
import com.example.ui.components.NewFileDialog
import com.example.ui.components.SettingsSheet
import com.example.ui.components.SimpleTextPromptDialog
import com.example.ui.components.WorkspaceExplorerDrawer
import com.example.ui.theme.SyntaxPalette
import com.example.ui.theme.VeloCodeTheme
import com.example.ui.viewmodel.CommandPaletteState
import com.example.ui.viewmodel.EditorViewModel
import com.example.ui.viewmodel.FindReplaceState
import com.example.ui.viewmodel.ImagePreviewState
import com.example.ui.viewmodel.OpenDocument
import com.example.ui.viewmodel.TabHeaderItem
import com.example.ui.viewmodel.TopBarDocumentSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the system bars.
        enableEdgeToEdge()
        // Without the callback below, the bars would keep the default style from the first
        // enableEdgeToEdge call regardless of the app's theme.
        setContent {
            // Update the system bar styles whenever the app's dark theme changes.
            VeloCodeApp(onThemeDarkChanged = { dark ->
                val style = if (dark) {
                    // Transparent scrim; light icons on a dark UI.
                    SystemBarStyle.dark(Color.TRANSPARENT)
                } else {
                    // Transparent scrims; dark icons on a light UI.
                    SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                }
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            })
        }
    }
}

/*
 * Root composable of the editor UI. It collects the ViewModel's flows into Compose state, resolves
 * the theme from the settings and the system dark flag, and holds UI-only state for the explorer
 * tab, the open modal, the snackbar host and the drawer. It also registers document-picker
 * launchers whose results go back to the model. Data flows one way: model flows become local
 * values, which are passed as arguments to VeloCodeAppContent inside VeloCodeTheme. User picks
 * return through the launcher callbacks into onDeviceUriPicked, onExportUriPicked or
 * onUploadUrisPicked, and status messages from a separate flow appear as snackbars.
 */

/**
 * Principale composable rappresentante l'intero corpo dell'applicazione Android.
 *
 * Avvolge la gerarchia di Compose sotto il tema personalizzato [VeloCodeTheme],
 * inizializza gli [collectAsStateWithLifecycle] per la gestione della UI reattiva
 * del ViewModel, e incorpora barre cassetto, [SnackbarHost] e launchers nativi.
 *
 * @param model Il ViewModel centrale dell'editor.
 * @param onThemeDarkChanged Callback invocata quando cambia la modalità scura della palette.
 */
@Composable
fun VeloCodeApp(
    model: EditorViewModel = viewModel(),
    onThemeDarkChanged: (Boolean) -> Unit = {}
) {
    // Osservatori di stato per le impostazioni e la lista dei tab
    val settingsState = model.settings.collectAsStateWithLifecycle()
    // Each State is handed down whole and read where it is used, so a new emission recomposes the
    // readers with the fresh value. collectAsStateWithLifecycle pauses collection while the
    // lifecycle is below STARTED.
    val tabsList = model.tabHeaders.collectAsStateWithLifecycle()
    val activeDocId = model.activeDocumentId.collectAsStateWithLifecycle()
    val activeDoc = model.activeDocumentSummary.collectAsStateWithLifecycle()
    val currentLocalPath = model.currentLocalPath.collectAsStateWithLifecycle()
    val localFiles = model.localFiles.collectAsStateWithLifecycle()
    val servers = model.savedServers.collectAsStateWithLifecycle()
    val recentFiles = model.recentFiles.collectAsStateWithLifecycle()
    val connState = model.connectionState.collectAsStateWithLifecycle()
    val remoteFiles = model.remoteEntries.collectAsStateWithLifecycle()
    val logs = model.ftpLogs.collectAsStateWithLifecycle()
    val progress = model.transferProgress.collectAsStateWithLifecycle()
    val paletteState = model.commandPaletteState.collectAsStateWithLifecycle()
    val isSaving = model.isSavingOrSyncing.collectAsStateWithLifecycle()
    val isRemoteBusy = model.isRemoteBusy.collectAsStateWithLifecycle()
    val imagePreview = model.imagePreview.collectAsStateWithLifecycle()

    // Versione reattiva della proprietà isSystemInDarkTheme di Compose
    val isSystemDark = isSystemInDarkTheme()

    // Determina se il tema effettivo è scuro
    val isActuallyDark = settingsState.value.effectiveIsDark(isSystemDark)

    // Keyed on both settingsState and isSystemDark, so resolvedPalette runs again only when one of
    // them changes. Other recompositions reuse the same palette instance. isActuallyDark above is
    // recomputed on every recomposition instead.
    val palette = remember(settingsState.value, isSystemDark) {
        settingsState.value.resolvedPalette(isSystemDark)
    }

    // Notifica il chiamante quando cambia la modalità scura della palette
    LaunchedEffect(palette.isDark) {
        // The effect is keyed on palette.isDark, so it runs on first composition and again only
        // when the flag flips. For example, going from a light to a dark palette restarts it once
        // with true, and other recompositions do not call the callback.
        onThemeDarkChanged(palette.isDark)
    }

    // Scheda attiva dell'esploratore
    val activeTab = remember { mutableStateOf(ExplorerTab.LOCAL) }

    // Stato per l'apertura centralizzata di modali e finestre di dialogo
    val activeModal = remember { mutableStateOf<ActiveModal>(ActiveModal.None) }

    // Stato del SnackbarHost per notifiche temporanee di stato e salvataggio
    val snackbarHostState = remember { SnackbarHostState() }

    // Stato del cassetto (Drawer) laterale per l'esplorazione dei file
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    // Coroutine scope bound to this composition, needed because the launcher callbacks are not
    // suspend functions while drawerState.close() is. Its jobs are cancelled when VeloCodeApp
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Raccolta reattiva dei messaggi di stato inviati dal ViewModel via SharedFlow
    LaunchedEffect(Unit) {
        // The Unit key starts this collector once for the life of the composable. showSnackbar
        // suspends until the snackbar is dismissed or times out, so messages are shown one after
        // another in emission order.
        model.statusMessages.collect(SnackbarMessageCollector(snackbarHostState))
    }

    // Launcher per l'apertura di file locali (ACTION_OPEN_DOCUMENT)
    val openDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        onDeviceUriPicked(model, scope, drawerState, uri)
    }

    // Launcher per la creazione di file (ACTION_CREATE_DOCUMENT)
    val createDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("text/plain")
    ) { uri ->
        // Same null-on-cancel rule as the open launcher. Unlike it, this path leaves the
        // drawer as it is. The "text/plain" argument is the MIME type offered to the
        // create-document picker.
        onExportUriPicked(model, uri)
    }

    // Launcher per l'apertura di più file contemporaneamente (ACTION_OPEN_MULTIPLE_DOCUMENTS)
    val openMultipleDocumentsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        // Cancelling gives an empty list, which uploads nothing. Otherwise the URIs go to the
        // connected server in the order returned, and the drawer is not closed.
        onUploadUrisPicked(model, uris)
    }

    // Tema principale dell'applicazione
    VeloCodeTheme(
        darkTheme = isActuallyDark,
        palette = palette
    ) {
        // Every state value is read here and passed down, so the body of the UI sees one
        // consistent snapshot per recomposition of VeloCodeApp.
        VeloCodeAppContent(
            model = model,
            scope = scope,
            drawerState = drawerState,
            isActuallyDark = isActuallyDark,
            palette = palette,
            isSystemDark = isSystemDark,
            openDocumentLauncher = openDocumentLauncher,
            openMultipleDocumentsLauncher = openMultipleDocumentsLauncher,
            explorerTabState = activeTab,
            currentLocalPath = currentLocalPath,
            localFiles = localFiles,
            modalState = activeModal,
            servers = servers,
            connState = connState,
            remoteFiles = remoteFiles,
            isRemoteBusy = isRemoteBusy,
            progress = progress,
            documentSummaryState = activeDoc,
            createDocumentLauncher = createDocumentLauncher,
            settingsState = settingsState,
            isSaving = isSaving,
            snackbarHostState = snackbarHostState,
            tabsList = tabsList,
            activeDocId = activeDocId,
            recentFiles = recentFiles,
            paletteState = paletteState,
            imagePreviewState = imagePreview,
            ftpLogState = logs
        )
    }
}

/*
 * Draws the editor's root screen: a full-size box that sends preview key events to the view model
 * and hosts the main body, then, drawn on top of it, an image preview dialog and whichever dialog
 * or sheet the active modal names. Most screen state arrives as Compose State objects that are
 * only passed through to the body. The modal state is both read here and written back by the
 * dismiss, submit and fallback paths. Small helpers forward picker results to the view model only
 * when the picker returned something.
 */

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
        scope.launch(block = DrawerCloser(drawerState))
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
 * body; it also passes palette, isSystemDark and isActuallyDark to the settings sheet.
 */
@Composable
private fun VeloCodeAppContent(
    model: EditorViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    isActuallyDark: Boolean,
    palette: SyntaxPalette,
    isSystemDark: Boolean,
    openDocumentLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    openMultipleDocumentsLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    explorerTabState: MutableState<ExplorerTab>,
    currentLocalPath: State<String>,
    localFiles: State<List<LocalFileItem>>,
    modalState: MutableState<ActiveModal>,
    servers: State<List<FtpServerEntity>>,
    connState: State<ConnectionState>,
    remoteFiles: State<List<RemoteEntry>>,
    isRemoteBusy: State<Boolean>,
    progress: State<TransferProgress?>,
    documentSummaryState: State<TopBarDocumentSummary?>,
    createDocumentLauncher: ManagedActivityResultLauncher<String, Uri?>,
    settingsState: State<EditorSettings>,
    isSaving: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    tabsList: State<List<TabHeaderItem>>,
    activeDocId: State<String?>,
    recentFiles: State<List<RecentFileEntity>>,
    paletteState: State<CommandPaletteState>,
    imagePreviewState: State<ImagePreviewState?>,
    ftpLogState: State<List<FtpLogEntry>>,
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent(remember(model) { PaletteKeyShortcut(model) })
    ) {
        // Arguments are positional and must follow the layout's parameter order; the implicit this
        // hands over the BoxWithConstraints scope with its measured constraints.
        VeloCodeAppLayout(
            drawerState,
            scope,
            model,
            openDocumentLauncher,
            openMultipleDocumentsLauncher,
            isActuallyDark,
            explorerTabState,
            currentLocalPath,
            localFiles,
            modalState,
            servers,
            connState,
            remoteFiles,
            isRemoteBusy,
            progress,
            palette,
            isSystemDark,
            documentSummaryState,
            createDocumentLauncher,
            settingsState,
            isSaving,
            snackbarHostState,
            tabsList,
            activeDocId,
            recentFiles,
            paletteState
        )
    }

    // A null preview shows no dialog, and dismissing the dialog goes through the model.
    imagePreview(imagePreviewState)?.let { preview ->
        ImagePreviewDialog(preview, CloseImagePreviewFunction(model))
    }

    // Show the dialog or sheet named by the active modal
    when (val modal = activeModalOf(modalState)) {
        // No modal means nothing extra is drawn.
        ActiveModal.None -> Unit
        is ActiveModal.NewFile -> {
            // The modal's isRemote flag picks the title and is passed with the dialog's
            // includeStarterTemplate choice to createNewFile.
            val title = if (modal.isRemote) "New Remote File" else "New Local File"
            NewFileDialog(
                title,
                { dismissNewFileModal(modalState) },
                { name, language, includeStarterTemplate ->
                    createNewFile(name, language, includeStarterTemplate, modal, model, modalState, scope, drawerState)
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
                onDismiss = { dismissNewFolderModal(modalState) },
                onConfirm = { name -> createNewFolder(name, modal, model, modalState) }
            )
        }
        is ActiveModal.RenameLocal -> {
            // The field is prefilled with the local item's current name.
            SimpleTextPromptDialog(
                "Rename",
                "New name",
                modal.item.name,
                "Rename",
                onDismiss = { dismissRenameLocalModal(modalState) },
                onConfirm = { name -> renameLocalItem(name, modal, model, modalState) }
            )
        }
        is ActiveModal.RenameRemote -> {
            // The field is prefilled with the remote entry's current name.
            SimpleTextPromptDialog(
                "Rename Remote Item",
                "New name",
                modal.entry.name,
                "Rename",
                onDismiss = { dismissRenameRemoteModal(modalState) },
                onConfirm = { name -> renameRemoteEntry(name, modal, model, modalState) }
            )
        }
        ActiveModal.GoToLine -> {
            // numericOnly limits the field to digits before the value reaches submitGoToLine.
            SimpleTextPromptDialog(
                "Go to Line",
                "Line number",
                confirmText = "Jump",
                numericOnly = true,
                onDismiss = { dismissGoToLineModal(modalState) },
                onConfirm = { line -> submitGoToLine(line, model, modalState) }
            )
        }
        // The fallback sets the modal to None during composition, which triggers one more
        // recomposition that then draws nothing.
        ActiveModal.LanguagePicker -> {
            // Without an active document there is nothing to pick a language for
            topBarSummary(documentSummaryState)?.let { summary ->
                LanguagePickerSheet(
                    summary.language,
                    DocumentLanguageSetter(model),
                    { closeModal(modalState) }
                )
            } ?: setActiveModal(modalState, ActiveModal.None)
        }
        is ActiveModal.FtpServerForm -> {
            // The sheet gets the modal's existing server and a test callback; save passes the
            // server and the sheet's connect flag to saveServerEntry.
            FtpServerEditorSheet(
                modal.existing,
                ServerConnectionTester(model),
                { server, connect -> saveServerEntry(server, model, connect) },
                { dismissServerModal(modalState) }
            )
        }
        ActiveModal.FtpConsole -> {
            // Shows the current log entries, and clearing goes straight to the model.
            FtpConsoleSheet(
                ftpLog(ftpLogState),
                FtpLogsClearer(model),
                { closeModal(modalState) }
            )
        }
        ActiveModal.Settings -> {
            // Nearly every control maps straight to a model setter; the one text-based callback
            // runs through setSyntaxPaletteEntry together with the current isSystemDark value.
            SettingsSheet(
                currentSettings(settingsState),
                isActuallyDark,
                palette.id,
                fontSizeSetter(model),
                { value -> setSyntaxPaletteEntry(value, isSystemDark, model) },
                tabSizeSetter(model),
                wordWrapSetter(model),
                SetShowLineNumbersFunction(model),
                SetAutoIndentFunction(model),
                SetAutoCompleteFunction(model),
                SetShowAccessoryBarFunction(model),
                setThemeModeFromMain(model),
                { dismissSettingsModal(modalState) }
            )
        }
    }
}

/*
 * Builds the editor's main screen and the helpers its controls call. The small helpers either
 * write a new ActiveModal into a shared MutableState, call the view model or launch a system
 * picker. mainScaffold puts editorTopBarContent, a snackbar host and MainIdeContent into a Material3
 * Scaffold, passing the same state holders to each. Because the top bar and the content receive
 * one modalState, a dialog opened from either side is visible to both. Values flow down as State
 * objects that are read during composition, and user actions flow back through remembered lambdas.
 */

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
    keepDrawerOpen: Boolean,
    scope: CoroutineScope,
    drawerState: DrawerState,
    entry: RemoteEntry,
) {
    // The view model handles directories and files; the drawer step below only depends on which
    // kind was tapped.
    model.openRemoteEntry(entry)
    // Opening a directory keeps the drawer open so the user can keep browsing, and keepDrawerOpen
    // (the wide layout) also leaves it open. DrawerState.close suspends, so it runs in the given
    // scope and is not awaited.
    if (!entry.isDirectory && !keepDrawerOpen) scope.launch(block = DrawerCloser(drawerState))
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
    isWide: Boolean,
    scope: CoroutineScope,
    drawerState: DrawerState,
    model: EditorViewModel,
    connectionState: State<ConnectionState>,
    isSystemDark: Boolean,
    summaryState: State<TopBarDocumentSummary?>,
    saveAsLauncher: ManagedActivityResultLauncher<String, *>,
    openDocumentLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    settingsState: State<EditorSettings>,
    savingState: State<Boolean>,
    explorerTabState: MutableState<ExplorerTab>,
    snackbarState: SnackbarHostState,
    modalState: MutableState<ActiveModal>,
    uploadLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    tabsState: State<List<TabHeaderItem>>,
    activeDocIdState: State<String?>,
    recentFilesState: State<List<RecentFileEntity>>,
) {
    // MainIdeContent receives the Scaffold's paddingValues so its content is not drawn under the top
    // bar.
    Scaffold(
        topBar = {
            editorTopBarContent(
                palette = palette,
                isWide = isWide,
                scope = scope,
                drawerState = drawerState,
                model = model,
                connectionState = connectionState,
                isSystemDark = isSystemDark,
                summaryState = summaryState,
                saveAsLauncher = saveAsLauncher,
                openDocumentLauncher = openDocumentLauncher,
                settingsState = settingsState,
                savingState = savingState,
                explorerTabState = explorerTabState,
                snackbarState = snackbarState,
                modalState = modalState,
            )
        },
        snackbarHost = { snackbarHostContent(snackbarState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { paddingValues ->
        MainIdeContent(
            model = model,
            isWide = isWide,
            drawerState = drawerState,
            openLauncher = openDocumentLauncher,
            scope = scope,
            uploadLauncher = uploadLauncher,
            tabsState = tabsState,
            activeDocIdState = activeDocIdState,
            activeModalState = modalState,
            summaryState = summaryState,
            settingsState = settingsState,
            connectionState = connectionState,
            recentFilesState = recentFilesState,
            explorerTabState = explorerTabState,
            innerPadding = paddingValues,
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
    isWide: Boolean,
    scope: CoroutineScope,
    drawerState: DrawerState,
    model: EditorViewModel,
    connectionState: State<ConnectionState>,
    isSystemDark: Boolean,
    summaryState: State<TopBarDocumentSummary?>,
    saveAsLauncher: ManagedActivityResultLauncher<String, *>,
    openDocumentLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    settingsState: State<EditorSettings>,
    savingState: State<Boolean>,
    explorerTabState: MutableState<ExplorerTab>,
    snackbarState: SnackbarHostState,
    modalState: MutableState<ActiveModal>,
) {
    // These values are read during composition, so any change in the source State recomposes the
    // top bar.
    val summary = topBarSummary(summaryState)
    val connection = connectionState(connectionState)
    val themeMode = currentSettings(settingsState).themeMode
    val id = palette.id
    val saving = isSaving(savingState)
    val showDrawerToggle = !isWide
    // Each remember key list sets when a lambda is rebuilt. Between changes, EditorTopBar gets the
    // same instances, which avoids needless recomposition.
    val toggleDrawerAction = remember(scope, drawerState) { { openDrawer(scope, drawerState) } }
    val saveAction = remember(model) { saveActiveDocumentHandler(model) }
    // The action runs uploadToRemoteOrPrompt with the connection, explorer-tab and snackbar
    // holders, so its work depends on live state and not on values captured at build time.
    val uploadActiveAction = remember(connectionState, model, isWide, scope, drawerState) { {
        uploadToRemoteOrPrompt(model, isWide, scope, connectionState,
            explorerTabState, drawerState, snackbarState)
        } }
    val toggleSearchAction = remember(model) { { onToggleFindReplace(model) } }
    val openPaletteAction = remember(model) { { onOpenCommandPalette(model) } }
    // With no keys, this lambda is built once and reused for the whole time the composable stays
    // in composition.
    val openLanguagePickerAction = remember { { showLanguagePicker(modalState) } }
    // The theme id comes from EditorTopBar at call time. isSystemDark is a key, so toggling it
    // rebuilds the lambda with the new flag.
    val selectSyntaxPaletteAction = remember(model, isSystemDark) { { paletteId: String -> onSyntaxPaletteSelected(model, isSystemDark, paletteId) } }
    val selectThemeModeAction = remember(model) { setThemeModeFromMain(model) }
    val openGoToLineAction = remember { { showGoToLine(modalState) } }
    val toggleCommentAction = remember(model) { toggleLineCommentHandler(model) }
    // saveAsLauncher and summaryState are passed in, so the document summary is read when the
    // picker opens and not when the lambda is built.
    val exportCopyAction = remember(summaryState, saveAsLauncher) { { launchSaveAs(saveAsLauncher, summaryState) } }
    val openFtpConsoleAction = remember { { openFtpConsole(modalState) } }
    val openSettingsAction = remember { { showSettings(modalState) } }
    val openDeviceFileAction = remember(openDocumentLauncher) { { pickAnyFile(openDocumentLauncher) } }
    // The drawer toggle is shown only while isWide (the wide-layout flag) is false; the wide
    // layout keeps its drawer in view.
    EditorTopBar(
        summary = summary, connectionState = connection,
        themeMode = themeMode, activeSyntaxPaletteId = id, showSaveProgress = saving,
        showDrawerToggle = showDrawerToggle, onToggleDrawer = toggleDrawerAction,
        onSaveClick = saveAction, onUploadActiveClick = uploadActiveAction,
        onToggleSearch = toggleSearchAction, onOpenCommandPalette = openPaletteAction,
        onOpenLanguagePicker = openLanguagePickerAction, onSelectSyntaxPalette = selectSyntaxPaletteAction,
        onSelectThemeMode = selectThemeModeAction, onOpenGoToLine = openGoToLineAction,
        onToggleComment = toggleCommentAction,
        onExportCopy = exportCopyAction, onOpenFtpConsole = openFtpConsoleAction,
        onOpenSettings = openSettingsAction, onOpenDeviceFile = openDeviceFileAction,
    )
}

/*
 * These top-level functions back an editor screen. Each action handler either forwards to
 * EditorViewModel, sets the shared activeModalState to pick a modal, or launches a system document
 * launcher. MainIdeContent draws a tab strip above one of two areas: the code editor when a
 * document summary exists, or an empty-workspace view otherwise. It wires both areas' callbacks to
 * these handlers. The caller owns the drawer, explorer-tab and modal state passed in, and these
 * functions only read or replace their values.
 */

/**
 * DrawerState.open() is a suspending animation, so it runs in a coroutine on the given scope, and
 * this function returns before the drawer finishes opening.
 */
internal fun openDrawer(scope: CoroutineScope, drawerState: DrawerState) {
                    scope.launch(block = DrawerOpener(drawerState))
                }

/**
 * A connected session uploads the active document straight away. Any other connection state sends
 * the user to the remote explorer tab to connect first, and nothing is uploaded.
 */
internal fun uploadToRemoteOrPrompt(model: EditorViewModel, isWide: Boolean, scope: CoroutineScope, connectionState: State<ConnectionState>, explorerTabState: MutableState<ExplorerTab>, drawerState: DrawerState, snackbarHostState: SnackbarHostState) {
                    if (connectionState(connectionState) is ConnectionState.Connected) {
                        model.uploadActiveDocumentToRemote()
                    } else {
                        // Trigger switch to remote explorer tab
                        setExplorerTab(explorerTabState, ExplorerTab.REMOTE)
                        // The drawer opens only on narrow layouts. MainIdeContent treats a wide
                        // layout as having its drawer hidden regardless of drawerState.
                        if (!isWide) {
                            openDrawer(scope, drawerState)
                        }
                        // showSnackbar suspends until the message is dismissed or times out, so it
                        // gets its own launch and does not hold up the drawer animation above.
                        scope.launch { showFtpUploadHint(snackbarHostState) }
                    }
                }

internal fun onToggleFindReplace(model: EditorViewModel) {
                    model.toggleFindReplace()
                }

internal fun onOpenCommandPalette(model: EditorViewModel) {
                    model.openCommandPalette()
                }

internal fun showLanguagePicker(activeModalState: MutableState<ActiveModal>) {
                    setActiveModal(activeModalState, ActiveModal.LanguagePicker)
                }

/**
 * The view model takes the palette id first and the dark flag second, the reverse of this
 * function's parameter order.
 */
internal fun onSyntaxPaletteSelected(model: EditorViewModel, isDark: Boolean, id: String) {
                    model.setSyntaxPalette(id, isDark)
                }

internal fun showGoToLine(activeModalState: MutableState<ActiveModal>) {
                    setActiveModal(activeModalState, ActiveModal.GoToLine)
                }

/**
 * The current document title is offered as the suggested file name for Save As.
 */
internal fun launchSaveAs(saveLauncher: ManagedActivityResultLauncher<String, *>, summaryState: State<TopBarDocumentSummary?>) {
                    val summary = topBarSummary(summaryState)
                    // With no open document the summary is null, so the picker suggests
                    // "code.txt"; a document titled "main.kt" suggests "main.kt".
                    val fileName = summary?.title ?: "code.txt"
                    saveLauncher.launch(fileName)
                }

internal fun showFtpConsole(activeModalState: MutableState<ActiveModal>) {
                    setActiveModal(activeModalState, ActiveModal.FtpConsole)
                }

internal fun showSettings(activeModalState: MutableState<ActiveModal>) {
                    setActiveModal(activeModalState, ActiveModal.Settings)
                }

internal fun launchOpenDocument(openLauncher: ManagedActivityResultLauncher<Array<String>, *>) {
                    openLauncher.launch(arrayOf("*/*"))
                }

/**
 * Each read of a State argument happens during composition, so a change to tabs, title, summary,
 * settings, connection or recent files recomposes this layout.
 */
@Composable
internal fun MainIdeContent(model: EditorViewModel, isWide: Boolean, drawerState: DrawerState, openLauncher: ManagedActivityResultLauncher<Array<String>, *>, scope: CoroutineScope, uploadLauncher: ManagedActivityResultLauncher<Array<String>, *>, tabsState: State<List<TabHeaderItem>>, activeDocIdState: State<String?>, activeModalState: MutableState<ActiveModal>, summaryState: State<TopBarDocumentSummary?>, settingsState: State<EditorSettings>, connectionState: State<ConnectionState>, recentFilesState: State<List<RecentFileEntity>>, explorerTabState: MutableState<ExplorerTab>, innerPadding: PaddingValues) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // File Tabs Strip
                    FileTabsStrip(
                        tabs = tabHeaders(tabsState),
                        activeTabId = activeDocumentId(activeDocIdState),
                        onTabSelect = selectTabHandler(model),
                        onTabClose = closeTabHandler(model),
                        onNewTabClick = { showNewFileDialog(activeModalState) }
                    )

                    // Active Editor Host or Empty Screen
                    val doc = topBarSummary(summaryState)
                    // A non-null summary means a document is open. Null switches the whole area
                    // below the tabs to the empty workspace.
                    if (doc != null) {
                        val settings = currentSettings(settingsState)
                        // The editor's sidebar is hidden when the layout is wide or the drawer is
                        // closed. For example, narrow with the drawer open gives false, so the
                        // sidebar shows; wide gives true whatever the drawer does.
                        val isDrawerHidden = isWide || !drawerState.isOpen
                        // weight(1f) gives the editor all the height left under the tab strip; the
                        // empty workspace view uses the same weight.
                        ActiveCodeEditorSlot(
                            model = model,
                            settings = settings,
                            isCurrentPane = isDrawerHidden,
                            onOpenLanguagePicker = { showLanguagePickerFromEditor(activeModalState) },
                            onOpenGoToLine = { showGoToLine(activeModalState) },
                            modifier = Modifier.weight(1f)
                        )
                    } else {
                        // Connection state and recent files are read only in this branch, so with
                        // a document open their changes do not recompose this part.
                        val currentConnection = connectionState(connectionState)
                        val currentRecents = recentFiles(recentFilesState)
                        EmptyWorkspaceView(
                            connectionState = currentConnection,
                            recentFiles = currentRecents,
                            onNewFileClick = { showNewFileDialog(activeModalState) },
                            onOpenDeviceClick = { pickAnyFile(openLauncher) },
                            onOpenFtpClick = { showRemoteExplorer(isWide, scope, explorerTabState, drawerState) },
                            onUploadFilesClick = { pickAnyFileForUpload(uploadLauncher) },
                            onOpenCommandPalette = { onOpenCommandPalette(model) },
                            onOpenRecentFile = openRecentFileHandler(model),
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }

/**
 * This is the handler for the tab strip's new-tab button. It opens the NewFile modal with its flag
 * set to false.
 */
internal fun showNewFileDialog(activeModalState: MutableState<ActiveModal>) {
                                    setActiveModal(activeModalState, ActiveModal.NewFile(false))
                                }

/**
 * This sets the same modal as showLanguagePicker and serves as the editor slot's own callback for
 * it.
 */
internal fun showLanguagePickerFromEditor(activeModalState: MutableState<ActiveModal>) {
                                        setActiveModal(activeModalState, ActiveModal.LanguagePicker)
                                    }

/*
 * Collects the editor view model's flows as lifecycle-aware state and feeds them to a find and
 * replace bar stacked above the code editor, turning each UI callback into a call on the view
 * model. The bar and the editor read the same find and replace state, so both show the current
 * query and match. Nothing is drawn until an active document exists. Pressing back closes the bar
 * only while it is open in the current pane.
 */

// Hosts the active code editor and its find and replace bar, and wires the view model's
// actions and state into them.
@Composable
private fun ActiveCodeEditorSlot(
    model: EditorViewModel,
    settings: EditorSettings,
    isCurrentPane: Boolean,
    onOpenLanguagePicker: () -> Unit,
    onOpenGoToLine: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Collection stops while the lifecycle is below STARTED and resumes after, so the values shown
    // are always the flows' latest once the screen is visible again.
    val activeDocViewState = model.activeDocument.collectAsStateWithLifecycle()
    val findReplaceStateViewState = model.findReplaceState.collectAsStateWithLifecycle()
    val completionContextViewState = model.completionContext.collectAsStateWithLifecycle()
    // The scroll request is handed to the editor unchanged, which decides when to move to the
    // cursor.
    val scrollSignalViewState = model.scrollToCursorRequest.collectAsStateWithLifecycle()

    // Both conditions must hold; if either is false the handler is disabled and back falls through
    // to outer handlers, so another pane cannot close this bar.
    BackHandler(enabled = findReplaceStateViewState.value.isVisible && isCurrentPane) {
        hideFindReplaceOnBack(model)
    }

    // Placed after the state reads and the back handler so those stay registered; a null document
    // makes the slot emit nothing at all.
    val currentDoc = activeDocViewState.value ?: return
    
    // The editor's weight of 1 gives it all height left below the bar.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 1. Find and replace bar
        FindReplaceBar(
            state = findReplaceStateViewState.value,
            onQueryChange = { model.updateFindQuery(it) },
            onReplacementChange = { model.updateReplacement(it) },
            onToggleCaseSensitive = { model.toggleCaseSensitive() },
            onToggleRegex = { model.toggleRegex() },
            onPrevMatch = { model.prevMatch() },
            onNextMatch = { model.nextMatch() },
            onReplaceOne = { model.replaceCurrentMatch() },
            onReplaceAll = { model.replaceAllMatches() },
            onClose = { hideFindReplaceFromBar(model) }
        )

        // 2. Main editor view
        CodeEditorView(
            document = currentDoc,
            settings = settings,
            findReplaceState = findReplaceStateViewState.value,
            context = completionContextViewState.value,
            scrollToCursorRequest = scrollSignalViewState.value,
            onValueChange = { model.onEditorValueChange(it) },
            onInsertSnippet = { snippet, off -> model.insertSnippet(snippet, off) },
            onApplyCompletion = { model.applyCodeCompletion(it) },
            onTriggerCompletion = { model.triggerManualCompletion() },
            onDismissCompletion = { model.dismissCompletions() },
            onUndo = { model.undo() },
            onRedo = { model.redo() },
            onOpenLanguagePicker = onOpenLanguagePicker,
            onOpenGoToLine = onOpenGoToLine,
            modifier = Modifier
                .weight(1f)
        )
    }
}

/*
 * Lays out the editor screen to fit the available width, with a drawer for the local and
 * remote explorers, a main content area for the top bar, editor and messages, and a command
 * palette dialog. The width decides where the same drawer and content lambdas go: side by side in
 * a row, or inside a modal navigation drawer. The drawer, the content and the palette all share
 * one EditorViewModel, the MutableState holders for the explorer tab and the active modal, and the
 * launchers, so a change made in one is seen by the others. Drawer animations run through the given
 * coroutine scope.
 */

/**
 * The BoxWithConstraintsScope receiver supplies maxWidth, so this must be called inside a
 * BoxWithConstraints and recomposes when the width crosses the threshold.
 */
@Composable
private fun BoxWithConstraintsScope.VeloCodeAppLayout(
    drawerState: DrawerState,
    scope: CoroutineScope,
    model: EditorViewModel,
    openDocumentLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    openMultipleDocumentsLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    isActuallyDark: Boolean,
    explorerTabState: MutableState<ExplorerTab>,
    currentLocalPath: State<String>,
    localFiles: State<List<LocalFileItem>>,
    modalState: MutableState<ActiveModal>,
    servers: State<List<FtpServerEntity>>,
    connState: State<ConnectionState>,
    remoteFiles: State<List<RemoteEntry>>,
    isRemoteBusy: State<Boolean>,
    progress: State<TransferProgress?>,
    palette: SyntaxPalette,
    isSystemDark: Boolean,
    documentSummaryState: State<TopBarDocumentSummary?>,
    createDocumentLauncher: ManagedActivityResultLauncher<String, Uri?>,
    settingsState: State<EditorSettings>,
    isSaving: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    tabsList: State<List<TabHeaderItem>>,
    activeDocId: State<String?>,
    recentFiles: State<List<RecentFileEntity>>,
    commandPaletteState: State<CommandPaletteState>
) {
    // Wide screens show the drawer permanently beside the content instead of as a modal drawer.
    val isWide = maxWidth >= 840.dp
    // Back is taken over only while the modal drawer is open on a narrow screen. On a wide screen
    // the drawer is always shown, so back goes to other handlers.
    if (!isWide && drawerState.isOpen) {
        BackHandler {
            // DrawerState.close suspends while it animates, so it is launched in the scope rather
            // than called from the non-suspending back callback.
            scope.launch(block = DrawerCloser(drawerState))
        }
    }
    // Kept as a lambda so both layouts place the same drawer. isWide and drawerState let the
    // drawer's actions know whether there is a modal drawer to close.
    val drawerContent: @Composable () -> Unit = {
        WorkspaceDrawerContent(
            model,
            isWide,
            scope,
            drawerState,
            openDocumentLauncher,
            openMultipleDocumentsLauncher,
            explorerTabState,
            currentLocalPath,
            localFiles,
            modalState,
            servers,
            connState,
            remoteFiles,
            isRemoteBusy,
            progress
        )
    }
    // Built the same way as the drawer lambda, so that switching layouts changes only where the
    // content sits.
    val content: @Composable () -> Unit = {
        mainScaffold(
            palette,
            isWide,
            scope,
            drawerState,
            model,
            connState,
            isSystemDark,
            documentSummaryState,
            createDocumentLauncher,
            openDocumentLauncher,
            settingsState,
            isSaving,
            explorerTabState,
            snackbarHostState,
            modalState,
            openMultipleDocumentsLauncher,
            tabsList,
            activeDocId,
            recentFiles
        )
    }
    if (isWide) {
        Row(modifier = Modifier.fillMaxSize()) {
            drawerContent()
            VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // weight(1f) gives the content all the row width left over after the drawer and
            // divider, and fillMaxHeight stretches it to full height.
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                content()
            }
        }
    } else {
        // With gestures enabled, swiping opens and closes the drawer as well as the menu action
        // and the back handler.
        ModalNavigationDrawer(
            drawerContent = drawerContent,
            drawerState = drawerState,
            gesturesEnabled = true,
            content = content
        )
    }
    // Composed after either layout, so the palette works the same in both. The Boolean reports
    // whether a document summary exists. Selecting an entry passes isWide,
    // isActuallyDark and the drawer state, so the handler can choose actions that fit the
    // current layout.
    CommandPaletteDialog(
        commandPaletteState.value,
        documentSummaryState.value != null,
        PaletteQueryUpdater(model),
        PaletteModeSelector(model),
        { entry: CommandPaletteEntry ->
            executePaletteAction(
                entry,
                model,
                isWide,
                isActuallyDark,
                openDocumentLauncher,
                openMultipleDocumentsLauncher,
                modalState,
                explorerTabState,
                drawerState,
                scope
            )
        },
        CommandPaletteCloser(model)
    )
}

/*
 * Connects the workspace explorer drawer to the editor view model. Each piece of state, such as
 * the open tab, local files, FTP servers, connection status, remote entries, sync flag and
 * transfer progress, is passed through its own helper, and the results go to
 * WorkspaceExplorerDrawer. User actions come back either to handlers bound to the view model
 * (navigation, delete, upload, connect and disconnect, refresh, download) or to helpers that
 * receive the modal state, one of the two result launchers, or the model.
 */

// Builds the workspace drawer content from the view model and its state.
@Composable
internal fun WorkspaceDrawerContent(
    model: EditorViewModel,
    keepDrawerOpen: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    drawerState: androidx.compose.material3.DrawerState,
    openDocumentLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    uploadLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    activeExplorerTabState: androidx.compose.runtime.MutableState<ExplorerTab>,
    rootPathState: androidx.compose.runtime.State<String>,
    localFilesState: androidx.compose.runtime.State<List<LocalFileItem>>,
    activeModalState: androidx.compose.runtime.MutableState<ActiveModal>,
    ftpServersState: androidx.compose.runtime.State<List<com.example.data.local.FtpServerEntity>>,
    connectionStateState: androidx.compose.runtime.State<ConnectionState>,
    remoteEntriesState: androidx.compose.runtime.State<List<RemoteEntry>>,
    isRemoteBusyState: androidx.compose.runtime.State<Boolean>,
    transferProgressState: androidx.compose.runtime.State<TransferProgress?>
) {
    // The tab and modal holders are MutableState so that the helpers called from drawer callbacks
    // can receive them. The other inputs are typed as read-only State and are only read here.
    val activeExplorerTab = explorerTabOf(activeExplorerTabState)
    // Two separate path sources feed the drawer. The model's workspaceRootPath becomes
    // initialRootPath, while the value taken from rootPathState becomes localCurrentPath, the
    // folder currently being listed.
    val rootPath = model.workspaceRootPath
    val rootPathValue = readText(rootPathState)
    val localFiles = localFiles(localFilesState)
    val ftpServers = ftpServers(ftpServersState)
    val connectionState = connectionState(connectionStateState)
    val remoteEntries = remoteEntries(remoteEntriesState)
    val isRemoteBusy = isRemoteBusy(isRemoteBusyState)
    val transferProgress = transferProgress(transferProgressState)
    
    // Handlers such as LocalNavigateUp(model) forward an event unchanged. The lambdas
    // capture the extra values a helper needs. For example, a long click on a local item passes
    // both activeModalState and that item.
    WorkspaceExplorerDrawer(
        selectedTab = activeExplorerTab,
        onTabChange = { setExplorerTab(activeExplorerTabState, it) },
        initialRootPath = rootPath,
        localCurrentPath = rootPathValue,
        localItems = localFiles,
        onLocalNavigateUp = LocalNavigateUp(model),
        onLocalItemSelect = { item ->
            if (item.isDirectory) {
                // Picking a directory only changes the listed folder, so the drawer is never
                // closed on this branch.
                model.navigateLocalTo(item.absolutePath)
            } else {
                // The file is opened before any close is requested, so the open call is made
                // whether or not the drawer then closes.
                model.openLocalFile(item.absolutePath)
                // When keepDrawerOpen is true, the drawer stays visible after a file is opened.
                // When it is false, the drawer is closed.
                if (!keepDrawerOpen) {
                    // DrawerState.close is a suspend function and the click callback is not, so
                    // the close runs in a coroutine launched from the composition's scope and the
                    // callback returns without waiting for it.
                    scope.launch(block = DrawerCloser(drawerState))
                }
            }
        },
        onCreateNewFile = { setActiveModal(activeModalState, ActiveModal.NewFile(isRemote = false)) },
        onCreateNewFolder = { openNewFolderDialog(activeModalState) },
        onOpenDeviceFile = { pickAnyFile(openDocumentLauncher) },
        onRenameLocalItem = { item -> openRenameLocal(activeModalState, item) },
        onDeleteLocalItem = deleteLocalItemHandler(model),
        onUploadLocalItem = uploadLocalFileHandler(model),
        ftpServers = ftpServers,
        activeConnectionState = connectionState,
        remoteItems = remoteEntries,
        isRemoteBusy = isRemoteBusy,
        transferProgress = transferProgress,
        onAddFtpServer = { openNewFtpServer(activeModalState) },
        onEditFtpServer = { server -> openEditFtpServer(activeModalState, server) },
        onDeleteFtpServer = { server -> deleteFtpServer(model, server) },
        onDisconnectFtp = RemoteDisconnector(model),
        onConnectFtpServer = ServerConnector(model),
        onRemoteNavigateUp = RemoteNavigateUp(model),
        onRefreshRemote = RemoteDirectoryRefresher(model),
        onRemoteItemSelect = { entry -> openRemoteEntry(model, keepDrawerOpen, scope, drawerState, entry) },
        onDeleteRemoteEntry = RemoteEntryDeleter(model),
        onRenameRemoteEntry = { entry -> openRenameRemote(activeModalState, entry) },
        onDownloadRemoteToLocal = RemoteEntryDownloader(model),
        onNewRemoteFile = { openNewFileRemote(activeModalState) },
        onNewRemoteFolder = { openNewFolderRemote(activeModalState) },
        onUploadFiles = { pickAnyFileForUpload(uploadLauncher) },
        onOpenFtpConsole = { openFtpConsole(activeModalState) },
    )
}

/*
 * These top-level functions are the event handlers the main screen passes to its composables. They
 * change the shared ActiveModal and ExplorerTab states through setActiveModal and
 * setExplorerTab, hand the real work to EditorViewModel, and run drawer animations on the
 * caller's CoroutineScope. Every confirm handler calls the view model first and then resets the
 * modal to None. Handlers that read the modal take it as one subtype, so they may only be called
 * while that modal is the active one.
 */

// Click and dialog handlers for the main screen: opening modals, creating, renaming
// and dismissing items, palette actions, and saving server profiles.
internal fun openGoToLineModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.GoToLine)
}

internal fun openNewFileModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.NewFile(false))
}

internal fun pickFileToOpen(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    launcher.launch(arrayOf("*/*"))
}

internal fun showRemoteExplorer(isWide: Boolean, scope: CoroutineScope, explorerTabState: MutableState<ExplorerTab>, drawerState: DrawerState) {
    setExplorerTab(explorerTabState, ExplorerTab.REMOTE)
    // Without a permanent explorer the drawer has to be opened to show it
    if (!isWide) {
        // drawerState.open() is a suspending animation, so it has to run in a coroutine rather
        // than be called directly from a click handler.
        openDrawer(scope, drawerState)
    }
}

internal fun pickFileToUpload(launcher: ManagedActivityResultLauncher<Array<String>, List<Uri>>) {
    launcher.launch(arrayOf("*/*"))
}

internal fun openCommandPaletteAction(model: EditorViewModel) {
    model.openCommandPalette()
}

/**
 * The callback turns a PaletteActionId into calls on launchers and Compose state that only this
 * layer holds; when the callback runs is decided by executePaletteEntry.
 */
internal fun executePaletteAction(entry: CommandPaletteEntry, model: EditorViewModel, isWide: Boolean, darkTheme: Boolean, openFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>, uploadLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>, modalState: MutableState<ActiveModal>, explorerTabState: MutableState<ExplorerTab>, drawerState: DrawerState, scope: CoroutineScope) {
    model.executePaletteEntry(entry) { action ->
        handlePaletteAction(action, openFileLauncher, isWide, scope, uploadLauncher, model, darkTheme, modalState, explorerTabState, drawerState)
    }
}

internal fun handlePaletteAction(uiAction: PaletteActionId, openFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>, isWide: Boolean, scope: CoroutineScope, uploadLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>, model: EditorViewModel, darkTheme: Boolean, modalState: MutableState<ActiveModal>, explorerTabState: MutableState<ExplorerTab>, drawerState: DrawerState) {
    // Any id without a branch here falls into the empty else branch and does nothing.
    when (uiAction) {
        PaletteActionId.NEW_FILE -> setActiveModal(modalState, ActiveModal.NewFile(false))
        PaletteActionId.OPEN_DEVICE_FILE -> openFileLauncher.launch(arrayOf("*/*"))
        PaletteActionId.GOTO_LINE -> setActiveModal(modalState, ActiveModal.GoToLine)
        // Same steps as showRemoteExplorer: switch to the remote tab, and open the drawer only
        // when the explorer is not shown permanently.
        PaletteActionId.CONNECT_FTP -> {
            setExplorerTab(explorerTabState, ExplorerTab.REMOTE)
            if (!isWide) {
                openDrawer(scope, drawerState)
            }
        }
        PaletteActionId.UPLOAD_FILES -> uploadLauncher.launch(arrayOf("*/*"))
        // The new theme is the opposite of the darkTheme value the caller passed in; true leads to
        // setDarkTheme(false).
        PaletteActionId.TOGGLE_THEME -> model.setDarkTheme(!darkTheme)
        PaletteActionId.OPEN_SETTINGS -> setActiveModal(modalState, ActiveModal.Settings)
        else -> {}
    }
}

internal fun closeModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.None)
}

internal fun createNewFile(name: String, lang: CodeLanguage, includeStarterTemplate: Boolean, modal: ActiveModal.NewFile, model: EditorViewModel, modalState: MutableState<ActiveModal>, scope: CoroutineScope, drawerState: DrawerState) {
    // The NewFile modal's isRemote flag chooses the target, while includeStarterTemplate is
    // passed on unchanged.
    if (modal.isRemote) {
        model.createRemoteFile(name, lang, includeStarterTemplate)
    } else {
        model.createLocalFile(name, lang, includeStarterTemplate)
    }
    setActiveModal(modalState, ActiveModal.None)
    // The drawer is closed after every creation, whether the file is local or remote.
    scope.launch(block = DrawerCloser(drawerState))
}

internal fun dismissNewFileModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.None)
}

internal fun createNewFolder(name: String, modal: ActiveModal.NewFolder, model: EditorViewModel, modalState: MutableState<ActiveModal>) {
    // As in createNewFile, the modal's isRemote flag chooses the target.
    if (modal.isRemote) {
        model.createRemoteFolder(name)
    } else {
        model.createLocalFolder(name)
    }
    setActiveModal(modalState, ActiveModal.None)
}

internal fun dismissNewFolderModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.None)
}

internal fun renameLocalItem(newName: String, modal: ActiveModal.RenameLocal, model: EditorViewModel, modalState: MutableState<ActiveModal>) {
    // The item to rename comes from the RenameLocal modal itself, not from a separate parameter.
    model.renameLocalItem(modal.item, newName)
    setActiveModal(modalState, ActiveModal.None)
}

internal fun dismissRenameLocalModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.None)
}

internal fun renameRemoteEntry(newName: String, modal: ActiveModal.RenameRemote, model: EditorViewModel, modalState: MutableState<ActiveModal>) {
    model.renameRemoteEntry(modal.entry, newName)
    setActiveModal(modalState, ActiveModal.None)
}

internal fun dismissRenameRemoteModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.None)
}

internal fun submitGoToLine(lineStr: String, model: EditorViewModel, modalState: MutableState<ActiveModal>) {
    // Input that is not a number, such as "" or "12a", gives null, so no jump happens; "42" calls
    // goToLine(42) with no range check here. The modal closes either way.
    lineStr.toIntOrNull()?.let { model.goToLine(it) }
    setActiveModal(modalState, ActiveModal.None)
}

internal fun dismissGoToLineModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.None)
}

/**
 * The profile is always saved before any connection attempt. This handler leaves the modal open;
 * closing it is done by dismissServerModal.
 */
internal fun saveServerEntry(entity: FtpServerEntity, model: EditorViewModel, connect: Boolean) {
    model.saveServerProfile(entity, connect)
}

internal fun dismissServerModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.None)
}

internal fun dismissSettingsModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.None)
}

/**
 * Passes the entry id and the system dark flag straight to the view model and leaves the modal open.
 */
internal fun setSyntaxPaletteEntry(id: String, isSystemDark: Boolean, model: EditorViewModel) {
    model.setSyntaxPalette(id, isSystemDark)
}

internal fun dismissPaletteModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.None)
}

/*
 * Gathers small helpers for the main screen's composables. Two functions close the
 * find-and-replace panel through the view model. The rest are one-line accessors that read or
 * write Compose state. Each reader returns state.value, so when it runs during composition Compose
 * records the read and recomposes the caller after that state changes. Each setter assigns value,
 * which invalidates the composables that read it.
 */

/**
 * Passes false to toggleFindReplace, the same call the nested variant makes, so both close paths
 * end in one view model method.
 */
internal fun hideFindReplaceOnBack(model: EditorViewModel) {
    model.toggleFindReplace(false)
}

/**
 * Identical in effect to hideFindReplaceOnBack, so changing how the panel closes
 * means updating both functions.
 */
internal fun hideFindReplaceFromBar(model: EditorViewModel) {
    model.toggleFindReplace(false)
}

/**
 * Returns the settings snapshot current at call time; a caller that keeps the result sees later
 * changes only by reading again.
 */
private fun currentSettings(state: State<EditorSettings>): EditorSettings = state.value

private fun tabHeaders(state: State<List<TabHeaderItem>>): List<TabHeaderItem> = state.value

private fun readText(state: State<String>): String = state.value

private fun topBarSummary(state: State<TopBarDocumentSummary?>): TopBarDocumentSummary? = state.value

private fun activeDocumentId(state: State<String?>): String? = state.value

private fun localFiles(state: State<List<LocalFileItem>>): List<LocalFileItem> = state.value

private fun ftpServers(state: State<List<FtpServerEntity>>): List<FtpServerEntity> = state.value

private fun recentFiles(state: State<List<RecentFileEntity>>): List<RecentFileEntity> = state.value

private fun connectionState(state: State<ConnectionState>): ConnectionState = state.value

private fun remoteEntries(state: State<List<RemoteEntry>>): List<RemoteEntry> = state.value

private fun ftpLog(state: State<List<FtpLogEntry>>): List<FtpLogEntry> = state.value

private fun transferProgress(state: State<TransferProgress?>): TransferProgress? = state.value

private fun commandPalette(state: State<CommandPaletteState>): CommandPaletteState = state.value

/**
 * Same body as isSaving; which flag is read depends only on the state the caller passes in.
 */
private fun isRemoteBusy(state: State<Boolean>): Boolean = state.value

private fun isSaving(state: State<Boolean>): Boolean = state.value

private fun imagePreview(state: State<ImagePreviewState?>): ImagePreviewState? = state.value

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
internal fun ActiveCodeEditorSlotRestart(model: EditorViewModel, settings: EditorSettings, isCurrentPane: Boolean, onOpenLanguagePicker: () -> Unit, onOpenGoToLine: () -> Unit, modifier: Modifier) = ActiveCodeEditorSlot(model, settings, isCurrentPane, onOpenLanguagePicker, onOpenGoToLine, modifier)

// Re-runs the app screen with the same arguments when its scope is recomposed.
@Composable
internal fun VeloCodeAppRestart(model: EditorViewModel, onThemeDarkChanged: (Boolean) -> Unit) = VeloCodeApp(model, onThemeDarkChanged)
