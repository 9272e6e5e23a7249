/*
 * Root composable of the editor UI. It collects the ViewModel's flows into Compose state, resolves
 * the theme from the settings and the system dark flag, and holds UI-only state for the explorer
 * tab, the open modal, the snackbar host and the drawer. It also registers document-picker
 * launchers whose results go back to the model. Data flows one way: model flows become local
 * values, which are passed as arguments to appContent inside VeloCodeTheme. User picks return
 * through the launcher callbacks into openLocalDocument or createLocalDocument, and status
 * messages from a separate flow appear as snackbars.
 */
package com.example

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.components.ExplorerTab
import com.example.ui.theme.VeloCodeTheme
import com.example.ui.viewmodel.EditorViewModel
import kotlinx.coroutines.launch

/**
 * Principale composable rappresentante l'intero corpo dell'applicazione Android.
 *
 * Avvolge la gerarchia di Compose sotto il tema personalizzato [VeloCodeTheme],
 * inizializza gli [collectAsStateWithLifecycle] per la gestione della UI reattiva
 * del ViewModel, e incorpora barre cassetto, hostnaming di snack e launchers nativi.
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
    val settingsState by model.settings.collectAsStateWithLifecycle()
    // Each delegated read subscribes this composable, so any new emission recomposes VeloCodeApp
    // and appContent gets the fresh value. collectAsStateWithLifecycle pauses collection while the
    // lifecycle is below STARTED.
    val tabsList by model.tabHeaders.collectAsStateWithLifecycle()
    val activeDocId by model.activeDocumentId.collectAsStateWithLifecycle()
    val activeDoc by model.activeDocumentSummary.collectAsStateWithLifecycle()
    val currentLocalPath by model.currentLocalPath.collectAsStateWithLifecycle()
    val localFiles by model.localFiles.collectAsStateWithLifecycle()
    val servers by model.savedServers.collectAsStateWithLifecycle()
    val recentFiles by model.recentFiles.collectAsStateWithLifecycle()
    val connState by model.connectionState.collectAsStateWithLifecycle()
    val remoteFiles by model.remoteEntries.collectAsStateWithLifecycle()
    val logs by model.ftpLogs.collectAsStateWithLifecycle()
    val progress by model.transferProgress.collectAsStateWithLifecycle()
    val paletteState by model.commandPaletteState.collectAsStateWithLifecycle()
    val isSaving by model.isSavingOrSyncing.collectAsStateWithLifecycle()
    val isRemoteBusy by model.isRemoteBusy.collectAsStateWithLifecycle()
    val imagePreview by model.imagePreview.collectAsStateWithLifecycle()

    // Versione reattiva della proprietà isSystemInDarkTheme di Compose
    val isSystemDark = isSystemInDarkTheme()

    // Determina se il tema effettivo è scuro
    val isActuallyDark = settingsState.effectiveIsDark(isSystemDark)

    // Keyed on both settingsState and isSystemDark, so resolvedPalette runs again only when one of
    // them changes. Other recompositions reuse the same palette instance. isActuallyDark above is
    // recomputed on every recomposition instead.
    val palette = remember(settingsState, isSystemDark) {
        settingsState.resolvedPalette(isSystemDark)
    }

    // Notifica il chiamante quando cambia la modalità scura della palette
    LaunchedEffect(palette.isDark) {
        // The effect is keyed on palette.isDark, so it runs on first composition and again only
        // when the flag flips. For example, going from a light to a dark palette restarts it once
        // with true, and other recompositions do not call the callback.
        onThemeDarkChanged(palette.isDark)
    }

    // Scheda attiva dell'esploratore
    var activeTab by remember { mutableStateOf(ExplorerTab.LOCAL) }

    // Stato per l'apertura centralizzata di modali e finestre di dialogo
    var activeModal by remember { mutableStateOf<ActiveModal>(ActiveModal.None) }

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
        model.statusMessages.collect { statusMessage ->
            snackbarHostState.showSnackbar(statusMessage)
        }
    }

    // Launcher per l'apertura di file locali (ACTION_OPEN_DOCUMENT)
    val openDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let {
            // Reached only for a non-null URI, because a cancelled picker yields null and nothing
            // happens. The drawer close is launched, not awaited, so opening the document does not
            // wait for the drawer animation.
            scope.launch {
                drawerState.close() // Chiude il cassetto laterale se aperto
            }
            // The display name is resolved through the application context and passed with the
            // URI, so the model receives both together.
            val fileName = getAndroidFileName(model.getApplication(), it)
            model.openLocalDocument(it, fileName)
        }
    }

    // Launcher per la creazione di file (ACTION_CREATE_DOCUMENT)
    val createDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("text/plain")
    ) { uri ->
        uri?.let {
            // Same null-on-cancel rule as the open launcher. Unlike it, this path leaves the
            // drawer as it is. The "text/plain" argument is the MIME type offered to the
            // create-document picker.
            val fileName = getAndroidFileName(model.getApplication(), it)
            model.createLocalDocument(it, fileName)
        }
    }

    // Launcher per l'apertura di più file contemporaneamente (ACTION_OPEN_MULTIPLE_DOCUMENTS)
    val openMultipleDocumentsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) {
            // Cancelling gives an empty list, which skips the loop. Otherwise each URI is resolved
            // and opened in the order returned, one openLocalDocument call each, and the drawer is
            // not closed.
            uris.forEach { uri ->
                val fileName = getAndroidFileName(model.getApplication(), uri)
                model.openLocalDocument(uri, fileName)
            }
        }
    }

    // Tema principale dell'applicazione
    VeloCodeTheme(
        darkTheme = isActuallyDark,
        palette = palette
    ) {
        // Every state value is read here and passed down, so the body of the UI sees one
        // consistent snapshot per recomposition of VeloCodeApp.
        appContent(
            model = model,
            scope = scope,
            drawerState = drawerState,
            isActuallyDark = isActuallyDark,
            palette = palette,
            isSystemDark = isSystemDark,
            openDocumentLauncher = openDocumentLauncher,
            openMultipleDocumentsLauncher = openMultipleDocumentsLauncher,
            activeTab = activeTab,
            currentLocalPath = currentLocalPath,
            localFiles = localFiles,
            activeModal = activeModal,
            servers = servers,
            connState = connState,
            remoteFiles = remoteFiles,
            isRemoteBusy = isRemoteBusy,
            progress = progress,
            activeDoc = activeDoc,
            createDocumentLauncher = createDocumentLauncher,
            settingsState = settingsState,
            isSaving = isSaving,
            snackbarHostState = snackbarHostState,
            tabsList = tabsList,
            activeDocId = activeDocId,
            recentFiles = recentFiles,
            paletteState = paletteState,
            imagePreview = imagePreview,
            logs = logs
        )
    }
}
