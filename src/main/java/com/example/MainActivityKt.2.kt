/*
 * Connects the workspace explorer drawer to the editor view model. Each piece of state, such as
 * the open tab, local files, FTP servers, connection status, remote entries, sync flag and
 * transfer progress, is passed through its own helper, and the results go to
 * WorkspaceExplorerDrawer. User actions come back either straight to view-model methods
 * (navigation, folder toggling, FTP disconnect and retry, refresh, sync, download) or to helpers
 * that receive the modal state, one of the two result launchers, or the model.
 */
package com.example

import androidx.compose.runtime.Composable
import com.example.data.remote.ConnectionState
import com.example.data.remote.RemoteEntry
import com.example.data.remote.TransferProgress
import com.example.data.workspace.LocalFileItem
import com.example.ui.components.ExplorerTab
import com.example.ui.components.WorkspaceExplorerDrawer
import com.example.ui.viewmodel.EditorViewModel
import kotlinx.coroutines.launch

// Builds the workspace drawer content from the view model and its state.
@Composable
internal fun veloCodeAppLambda184Lambda134Lambda76(
    model: EditorViewModel,
    keepDrawerOpen: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    drawerState: androidx.compose.material3.DrawerState,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<*, *>,
    launcherOpenFile: androidx.activity.compose.ManagedActivityResultLauncher<*, *>,
    activeExplorerTabState: androidx.compose.runtime.MutableState<ExplorerTab>,
    rootPathState: androidx.compose.runtime.State<String>,
    localFilesState: androidx.compose.runtime.State<List<LocalFileItem>>,
    activeModalState: androidx.compose.runtime.MutableState<ActiveModal>,
    ftpServersState: androidx.compose.runtime.State<List<com.example.data.local.FtpServerEntity>>,
    connectionStateState: androidx.compose.runtime.State<ConnectionState>,
    remoteEntriesState: androidx.compose.runtime.State<List<RemoteEntry>>,
    isSyncingSyncState: androidx.compose.runtime.State<Boolean>,
    transferProgressState: androidx.compose.runtime.State<TransferProgress>
) {
    // The tab and modal holders are MutableState so that the helpers called from drawer callbacks
    // can receive them. The other inputs are typed as read-only State and are only read here.
    val activeExplorerTab = veloCodeAppLambda21(activeExplorerTabState)
    // Two separate path sources feed the drawer. The model's workspaceRootPath becomes
    // initialRootPath, while the value taken from rootPathState becomes localCurrentPath, the
    // folder currently being listed.
    val rootPath = model.workspaceRootPath
    val rootPathValue = veloCodeAppLambda6(rootPathState)
    val localFiles = veloCodeAppLambda7(localFilesState)
    val ftpServers = veloCodeAppLambda8(ftpServersState)
    val connectionState = veloCodeAppLambda10(connectionStateState)
    val remoteEntries = veloCodeAppLambda11(remoteEntriesState)
    val isSyncing = veloCodeAppLambda16(isSyncingSyncState)
    val transferProgress = veloCodeAppLambda13(transferProgressState)
    
    // Method references such as model::navigateLocalUp forward an event unchanged. The lambdas
    // capture the extra values a helper needs. For example, a long click on a local item passes
    // both activeModalState and that item.
    WorkspaceExplorerDrawer(
        selectedTab = activeExplorerTab,
        onTabChange = { veloCodeAppLambda22(activeExplorerTabState, it) },
        initialRootPath = rootPath,
        localCurrentPath = rootPathValue,
        localItems = localFiles,
        onLocalNavigateUp = model::navigateLocalUp,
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
                    scope.launch { drawerState.close() }
                }
            }
        },
        onCreateNewFile = { veloCodeAppLambda25(activeModalState, ActiveModal.NewFile(isFolder = false)) },
        onCreateNewFolder = { veloCodeAppLambda184Lambda134Lambda76Lambda45Lambda44(activeModalState) },
        onRefreshLocal = { veloCodeAppLambda184Lambda134Lambda76Lambda47Lambda46(launcher) },
        onLocalItemLongClick = { item -> veloCodeAppLambda184Lambda134Lambda76Lambda49Lambda48(activeModalState, item) },
        onToggleFolder = model::toggleFolder,
        onOpenLocalProject = model::openLocalProject,
        ftpServers = ftpServers,
        activeConnectionState = connectionState,
        remoteItems = remoteEntries,
        isRemoteSyncing = isSyncing,
        transferProgress = transferProgress,
        onAddFtpServer = { veloCodeAppLambda184Lambda134Lambda76Lambda53Lambda52(activeModalState) },
        onEditFtpServer = { server -> veloCodeAppLambda184Lambda134Lambda76Lambda55Lambda54(activeModalState, server) },
        onDeleteFtpServer = { server -> veloCodeAppLambda184Lambda134Lambda76Lambda57Lambda56(model, server) },
        onDisconnectFtp = model::disconnectFtp,
        onRetryConnection = model::retryConnection,
        onRemoteNavigateUp = model::navigateRemoteUp,
        onRefreshRemote = model::refreshRemote,
        onRemoteItemSelect = { entry -> veloCodeAppLambda184Lambda134Lambda76Lambda63Lambda62(model, keepDrawerOpen, scope, drawerState, entry) },
        onRemoteSync = model::syncRemote,
        onRemoteItemLongClick = { entry -> veloCodeAppLambda184Lambda134Lambda76Lambda66Lambda65(activeModalState, entry) },
        onDownloadRemoteToLocal = model::downloadRemoteToLocal,
        onConsolePreviewApk = { veloCodeAppLambda184Lambda134Lambda76Lambda69Lambda68(activeModalState) },
        onConsoleRunLinux = { veloCodeAppLambda184Lambda134Lambda76Lambda71Lambda70(activeModalState) },
        onReindexWorkspace = { veloCodeAppLambda184Lambda134Lambda76Lambda73Lambda72(launcherOpenFile) },
        onOpenLegacyConnectionsManager = { veloCodeAppLambda184Lambda134Lambda76Lambda75Lambda74(activeModalState) },
    )
}
