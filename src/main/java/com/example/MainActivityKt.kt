/*
 * Lays out the editor screen to fit the available width, with a drawer for tabs, file actions and
 * search scope, a main content area for previews and messages, and a command palette dialog. The
 * width decides where the same drawer and content lambdas go: side by side in a row, or inside a
 * modal navigation drawer. The drawer, the content and the palette all share one EditorViewModel,
 * the MutableState holders for tab count and search scope, and the launchers, so a change made in
 * one is seen by the others. Drawer animations run through the given coroutine scope.
 */
package com.example

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.syntax.CommandPaletteEntry
import com.example.ui.components.CommandPaletteDialog
import com.example.ui.theme.SyntaxPalette
import com.example.ui.viewmodel.CommandPaletteState
import com.example.ui.viewmodel.EditorViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    openExternalDocumentLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    canOpenExternalDocument: Boolean,
    currentTabCount: MutableState<Int?>,
    pendingClosePrompt: State<EditorSessionUiState.PendingCloseConfirmUiState?>,
    openDocumentActionVisible: State<Boolean>,
    currentSearchScope: MutableState<SearchScope>,
    isSearchFilterPanelVisible: State<Boolean>,
    documentTabs: State<List<EditorTabUiState>>,
    activeTabId: State<String?>,
    searchFilterMenuExpanded: State<Boolean>,
    editorSearchActive: State<Boolean>,
    palette: SyntaxPalette,
    showFilesSection: Boolean,
    externalDocumentSummary: State<TopBarDocumentSummary?>,
    importArchiveLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    importedArchive: State<ArchiveImportUiState?>,
    previewHtmlState: State<PreviewHtmlUiState>,
    snackbarHostState: SnackbarHostState,
    previewMarkdownState: State<PreviewMarkdownUiState>,
    previewInvalidation: State<Int>,
    searchScopeButtonsEnabled: State<Boolean>,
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
            scope.launch {
                drawerState.close()
            }
        }
    }
    // Kept as a lambda so both layouts place the same drawer. isWide and drawerState let the
    // drawer's actions know whether there is a modal drawer to close.
    val drawerContent: @Composable () -> Unit = {
        VeloCodeDrawerContent(
            model,
            isWide,
            scope,
            drawerState,
            openDocumentLauncher,
            openExternalDocumentLauncher,
            currentTabCount,
            pendingClosePrompt,
            openDocumentActionVisible,
            currentSearchScope,
            isSearchFilterPanelVisible,
            documentTabs,
            activeTabId,
            searchFilterMenuExpanded,
            editorSearchActive
        )
    }
    // Built the same way as the drawer lambda, so that switching layouts changes only where the
    // content sits.
    val content: @Composable () -> Unit = {
        VeloCodeMainContent(
            palette,
            isWide,
            scope,
            drawerState,
            model,
            documentTabs,
            showFilesSection,
            externalDocumentSummary,
            importArchiveLauncher,
            openDocumentLauncher,
            importedArchive,
            previewHtmlState,
            currentTabCount,
            snackbarHostState,
            currentSearchScope,
            openExternalDocumentLauncher,
            previewMarkdownState,
            previewInvalidation,
            searchScopeButtonsEnabled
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
    // whether an external document summary exists. Selecting an entry passes isWide,
    // canOpenExternalDocument and the drawer state, so the handler can choose actions that fit the
    // current layout.
    CommandPaletteDialog(
        commandPaletteState.value,
        externalDocumentSummary.value != null,
        model::onCommandPaletteQueryChange,
        model::onCommandPaletteSelectionChange,
        { entry: CommandPaletteEntry ->
            onCommandPaletteEntrySelected(
                model,
                openDocumentLauncher,
                isWide,
                scope,
                openExternalDocumentLauncher,
                canOpenExternalDocument,
                currentSearchScope,
                currentTabCount,
                drawerState,
                entry
            )
        },
        model::dismissCommandPalette
    )
}
