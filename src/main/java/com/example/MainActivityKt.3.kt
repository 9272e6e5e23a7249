/*
 * These top-level functions are the event handlers the main screen passes to its composables. They
 * change the shared ActiveModal and ExplorerTab states through setActiveModal and
 * selectExplorerTab, hand the real work to EditorViewModel, and run drawer animations on the
 * caller's CoroutineScope. Every confirm handler calls the view model first and then resets the
 * modal to None. Handlers that read the modal cast it to one subtype, so they may only be called
 * while that modal is the active one.
 */
package com.example

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import com.example.data.local.FtpServerEntity
import com.example.syntax.CodeLanguage
import com.example.syntax.CommandPaletteEntry
import com.example.syntax.PaletteActionId
import com.example.ui.components.ExplorerTab
import com.example.ui.viewmodel.EditorViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

internal fun showRemoteExplorer(remote: Boolean, scope: CoroutineScope, explorerTabState: MutableState<ExplorerTab>, drawerState: DrawerState) {
    selectExplorerTab(explorerTabState, ExplorerTab.REMOTE)
    // Without a permanent explorer the drawer has to be opened to show it
    if (!remote) {
        // drawerState.open() is a suspending animation, so it has to run in a coroutine rather
        // than be called directly from a click handler.
        scope.launch { drawerState.open() }
    }
}

internal fun pickFileToUpload(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    launcher.launch(arrayOf("*/*"))
}

internal fun openCommandPaletteAction(model: EditorViewModel) {
    model.openCommandPalette()
}

/**
 * The callback turns a PaletteActionId into calls on launchers and Compose state that only this
 * layer holds; when the callback runs is decided by executePaletteEntry.
 */
internal fun executePaletteAction(entry: CommandPaletteEntry, model: EditorViewModel, remote: Boolean, darkTheme: Boolean, openFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>, uploadLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>, modalState: MutableState<ActiveModal>, explorerTabState: MutableState<ExplorerTab>, drawerState: DrawerState, scope: CoroutineScope) {
    model.executePaletteEntry(entry) { action ->
        handlePaletteAction(action, openFileLauncher, remote, scope, uploadLauncher, model, darkTheme, modalState, explorerTabState, drawerState)
    }
}

internal fun handlePaletteAction(uiAction: PaletteActionId, openFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>, remote: Boolean, scope: CoroutineScope, uploadLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>, model: EditorViewModel, darkTheme: Boolean, modalState: MutableState<ActiveModal>, explorerTabState: MutableState<ExplorerTab>, drawerState: DrawerState) {
    // Any id without a branch here falls into the empty else branch and does nothing.
    when (uiAction) {
        PaletteActionId.NEW_FILE -> setActiveModal(modalState, ActiveModal.NewFile(false))
        PaletteActionId.OPEN_DEVICE_FILE -> openFileLauncher.launch(arrayOf("*/*"))
        PaletteActionId.GOTO_LINE -> setActiveModal(modalState, ActiveModal.GoToLine)
        // Same steps as showRemoteExplorer: switch to the remote tab, and open the drawer only
        // when the explorer is not shown permanently.
        PaletteActionId.CONNECT_FTP -> {
            selectExplorerTab(explorerTabState, ExplorerTab.REMOTE)
            if (!remote) {
                scope.launch { drawerState.open() }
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

internal fun createNewFile(name: String, lang: CodeLanguage, remote: Boolean, modal: ActiveModal, model: EditorViewModel, modalState: MutableState<ActiveModal>, scope: CoroutineScope, drawerState: DrawerState) {
    // The cast throws ClassCastException if the active modal is not NewFile; its isRemote flag
    // chooses the target, while remote is passed on unchanged.
    if ((modal as ActiveModal.NewFile).isRemote) {
        model.createRemoteFile(name, lang, remote)
    } else {
        model.createLocalFile(name, lang, remote)
    }
    setActiveModal(modalState, ActiveModal.None)
    // The drawer is closed after every creation, whether the file is local or remote.
    scope.launch { drawerState.close() }
}

internal fun dismissNewFileModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.None)
}

internal fun createNewFolder(name: String, modal: ActiveModal, model: EditorViewModel, modalState: MutableState<ActiveModal>) {
    // Same cast rule as createNewFile: this must only run while a NewFolder modal is active.
    if ((modal as ActiveModal.NewFolder).isRemote) {
        model.createRemoteFolder(name)
    } else {
        model.createLocalFolder(name)
    }
    setActiveModal(modalState, ActiveModal.None)
}

internal fun dismissNewFolderModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.None)
}

internal fun renameLocalItem(newName: String, modal: ActiveModal, model: EditorViewModel, modalState: MutableState<ActiveModal>) {
    // The item to rename comes from the RenameLocal modal itself, not from a separate parameter.
    model.renameLocalItem((modal as ActiveModal.RenameLocal).item, newName)
    setActiveModal(modalState, ActiveModal.None)
}

internal fun dismissRenameLocalModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.None)
}

internal fun renameRemoteEntry(newName: String, modal: ActiveModal, model: EditorViewModel, modalState: MutableState<ActiveModal>) {
    model.renameRemoteEntry((modal as ActiveModal.RenameRemote).entry, newName)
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
    model.saveServerProfile(entity)
    if (connect) {
        model.connectToServer(entity)
    }
}

internal fun dismissServerModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.None)
}

internal fun dismissSettingsModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.None)
}

/**
 * Passes the entry id and its enabled flag straight to the view model and leaves the modal open.
 */
internal fun setSyntaxPaletteEntry(id: String, enabled: Boolean, model: EditorViewModel) {
    model.setSyntaxPalette(id, enabled)
}

internal fun dismissPaletteModal(modalState: MutableState<ActiveModal>) {
    setActiveModal(modalState, ActiveModal.None)
}
