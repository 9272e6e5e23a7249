/*
 * These top-level functions back an editor screen. Each action handler either forwards to
 * EditorViewModel, sets the shared activeModalState to pick a modal, or launches a system document
 * launcher. MainIdeContent draws a tab strip above one of two areas: the code editor when a
 * document summary exists, or an empty-workspace view otherwise. It wires both areas' callbacks to
 * these handlers. The caller owns the drawer, explorer-tab and modal state passed in, and these
 * functions only read or replace their values.
 */
package com.example

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.data.local.EditorSettings
import com.example.data.local.RecentFileEntity
import com.example.data.remote.ConnectionState
import com.example.ui.components.EmptyWorkspaceView
import com.example.ui.components.ExplorerTab
import com.example.ui.components.FileTabsStrip
import com.example.ui.viewmodel.EditorViewModel
import com.example.ui.viewmodel.TabHeaderItem
import com.example.ui.viewmodel.TopBarDocumentSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * DrawerState.open() is a suspending animation, so it runs in a coroutine on the given scope, and
 * this function returns before the drawer finishes opening.
 */
internal fun openDrawer(scope: CoroutineScope, drawerState: DrawerState) {
                    scope.launch { drawerState.open() }
                }

/**
 * A connected session uploads the active document straight away. Any other connection state sends
 * the user to the remote explorer tab to connect first, and nothing is uploaded.
 */
internal fun uploadToRemoteOrPrompt(model: EditorViewModel, isWide: Boolean, scope: CoroutineScope, connectionState: State<ConnectionState>, explorerTabState: MutableState<ExplorerTab>, drawerState: DrawerState, snackbarHostState: SnackbarHostState) {
                    if (getConnectionState(connectionState) is ConnectionState.Connected) {
                        model.uploadActiveDocumentToRemote()
                    } else {
                        // Trigger switch to remote explorer tab
                        setExplorerTab(explorerTabState, ExplorerTab.REMOTE)
                        // The drawer opens only on narrow layouts. MainIdeContent treats a wide
                        // layout as having its drawer hidden regardless of drawerState.
                        if (!isWide) {
                            scope.launch { drawerState.open() }
                        }
                        // showSnackbar suspends until the message is dismissed or times out, so it
                        // gets its own launch and does not hold up the drawer animation above.
                        scope.launch { snackbarHostState.showSnackbar("Connect to a remote server first") }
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
                    val summary = getDocumentSummary(summaryState)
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
internal fun MainIdeContent(model: EditorViewModel, isWide: Boolean, drawerState: DrawerState, saveLauncher: ManagedActivityResultLauncher<String, *>, scope: CoroutineScope, openLauncher: ManagedActivityResultLauncher<Array<String>, *>, tabsState: State<List<TabHeaderItem>>, titleState: State<String>, activeModalState: MutableState<ActiveModal>, summaryState: State<TopBarDocumentSummary?>, settingsState: State<EditorSettings>, connectionState: State<ConnectionState>, recentFilesState: State<List<RecentFileEntity>>, explorerTabState: MutableState<ExplorerTab>, innerPadding: PaddingValues) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // File Tabs Strip
                    FileTabsStrip(
                        tabs = getTabHeaders(tabsState),
                        activeTabTitle = getActiveTabTitle(titleState),
                        onTabSelect = model::selectTab,
                        onTabClose = model::closeTab,
                        onNewTabClick = { showNewFileDialog(activeModalState) }
                    )

                    // Active Editor Host or Empty Screen
                    val doc = getDocumentSummary(summaryState)
                    // A non-null summary means a document is open. Null switches the whole area
                    // below the tabs to the empty workspace.
                    if (doc != null) {
                        val settings = getEditorSettings(settingsState)
                        // The editor's sidebar is hidden when the layout is wide or the drawer is
                        // closed. For example, narrow with the drawer open gives false, so the
                        // sidebar shows; wide gives true whatever the drawer does.
                        val isDrawerHidden = isWide || !drawerState.isOpen
                        // weight(1f) gives the editor all the height left under the tab strip; the
                        // empty workspace view uses the same weight.
                        ActiveCodeEditorSlot(
                            model = model,
                            settings = settings,
                            hideSidebar = isDrawerHidden,
                            onOpenLanguagePicker = { showLanguagePickerFromEditor(activeModalState) },
                            onOpenGoToLine = { showGoToLineFromEditor(activeModalState) },
                            modifier = Modifier.weight(1f)
                        )
                    } else {
                        // Connection state and recent files are read only in this branch, so with
                        // a document open their changes do not recompose this part.
                        val currentConnection = getConnectionState(connectionState)
                        val currentRecents = getRecentFiles(recentFilesState)
                        EmptyWorkspaceView(
                            connectionState = currentConnection,
                            recentFiles = currentRecents,
                            onBootWorkspace = { bootWorkspace(activeModalState) },
                            onCreateNewFile = { createFileFromWorkspace(saveLauncher) },
                            onOpenFileExplorer = { openFileExplorer(isWide, scope, explorerTabState, drawerState) },
                            onOpenFromDisk = { openFromDisk(openLauncher) },
                            onOpenFtpConsole = { openFtpConsoleFromWorkspace(model) },
                            onOpenRecentFile = model::openRecentFile,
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
