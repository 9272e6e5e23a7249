/*
 * Draws the workspace explorer drawer with its LOCAL and REMOTE tabs. LOCAL lists the current
 * workspace folder with up, new file, new folder and open-from-device controls; REMOTE lists the
 * saved servers while disconnected and, once connected, the current remote folder with its
 * toolbar, the upload button, transfer progress and the busy bar. Every action goes out through
 * the caller's callbacks; the drawer holds no state besides the row menus.
 *
 * The rest of the file supplies small stateless composables, each emitting one Material icon, one
 * Text, or an icon-gap-label sequence for the explorer drawer's toolbars, menus and buttons. None
 * take parameters; each reads only string resources and the current MaterialTheme, so any of them
 * can be called anywhere in a composition. Icons given a contentDescription are announced by
 * accessibility services, while those passed null are treated as decorative. The RowScope variants
 * lay their parts out horizontally and can only be invoked from a row-scoped content lambda.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.CloudQueue
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.data.local.FtpServerEntity
import com.example.data.remote.ConnectionState
import com.example.data.remote.RemoteEntry
import com.example.data.remote.TransferProgress
import com.example.data.workspace.LocalFileItem

/**
 * Parameters follow the drawer's two tabs in order: the LOCAL folder and its actions, then the
 * saved servers, the connection and the REMOTE folder with its actions. initialRootPath is the
 * workspace root: at the root the up button is disabled, and the shown path is relative to it.
 */
@Composable
fun WorkspaceExplorerDrawer(
    selectedTab: ExplorerTab,
    onTabChange: (ExplorerTab) -> Unit,
    initialRootPath: String,
    localCurrentPath: String,
    localItems: List<LocalFileItem>,
    onLocalNavigateUp: () -> Unit,
    onLocalItemSelect: (LocalFileItem) -> Unit,
    onCreateNewFile: () -> Unit,
    onCreateNewFolder: () -> Unit,
    onOpenDeviceFile: () -> Unit,
    onRenameLocalItem: (LocalFileItem) -> Unit,
    onDeleteLocalItem: (LocalFileItem) -> Unit,
    onUploadLocalItem: (LocalFileItem) -> Unit,
    ftpServers: List<FtpServerEntity>,
    activeConnectionState: ConnectionState,
    remoteItems: List<RemoteEntry>,
    isRemoteBusy: Boolean,
    transferProgress: TransferProgress?,
    onAddFtpServer: () -> Unit,
    onEditFtpServer: (FtpServerEntity) -> Unit,
    onDeleteFtpServer: (FtpServerEntity) -> Unit,
    onDisconnectFtp: () -> Unit,
    onConnectFtpServer: (FtpServerEntity) -> Unit,
    onRemoteNavigateUp: () -> Unit,
    onRefreshRemote: () -> Unit,
    onRemoteItemSelect: (RemoteEntry) -> Unit,
    onDeleteRemoteEntry: (RemoteEntry) -> Unit,
    onRenameRemoteEntry: (RemoteEntry) -> Unit,
    onDownloadRemoteToLocal: (RemoteEntry) -> Unit,
    onNewRemoteFile: () -> Unit,
    onNewRemoteFolder: () -> Unit,
    onUploadFiles: () -> Unit,
    onOpenFtpConsole: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isConnected = activeConnectionState is ConnectionState.Connected
    ModalDrawerSheet(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Explorer", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            IconButton(onClick = onOpenFtpConsole, modifier = Modifier.testTag("drawer_ftp_console_button")) {
                ftpConsoleIcon()
            }
        }
        TabRow(selectedTabIndex = selectedTab.ordinal) {
            Tab(
                selected = selectedTab == ExplorerTab.LOCAL,
                onClick = { onTabChange(ExplorerTab.LOCAL) },
                text = { tabLocalText() },
                modifier = Modifier.testTag("explorer_tab_local")
            )
            Tab(
                selected = selectedTab == ExplorerTab.REMOTE,
                onClick = { onTabChange(ExplorerTab.REMOTE) },
                text = { Text(stringResource(R.string.tab_remote)) },
                modifier = Modifier.testTag("explorer_tab_remote")
            )
        }
        when (selectedTab) {
            ExplorerTab.LOCAL -> {
                // Toolbar: up, the folder shown relative to the workspace root, then the create
                // and open-from-device actions.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(
                        onClick = onLocalNavigateUp,
                        enabled = localCurrentPath != initialRootPath,
                        modifier = Modifier.testTag("local_up_button")
                    ) {
                        upFolderIcon()
                    }
                    Text(
                        "/" + localCurrentPath.removePrefix(initialRootPath).trimStart('/'),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = onCreateNewFile, modifier = Modifier.testTag("local_new_file_button")) {
                        newLocalFileIcon()
                    }
                    IconButton(onClick = onCreateNewFolder, modifier = Modifier.testTag("local_new_folder_button")) {
                        newLocalFolderIcon()
                    }
                    IconButton(onClick = onOpenDeviceFile, modifier = Modifier.testTag("local_open_device_button")) {
                        openFromDeviceIcon()
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                if (localItems.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(
                            "This folder is empty",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Button(onClick = onCreateNewFile) { newFileButtonContent() }
                    }
                } else {
                    // The row content binds each callback to its item, and the upload entry shows
                    // only while a server is connected.
                    val localRow = LocalExplorerItemContent(
                        localItems,
                        isConnected,
                        onLocalItemSelect,
                        onRenameLocalItem,
                        onDeleteLocalItem,
                        onUploadLocalItem
                    )
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(localItems.size, key = { localItems[it].absolutePath }) { index -> localRow(this, index) }
                    }
                }
            }
            ExplorerTab.REMOTE -> {
                // The busy bar runs whenever the client works; a transfer adds its name and, when
                // the size is known, a determinate bar.
                if (transferProgress != null) {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                        Text(
                            "${if (transferProgress.isUpload) "Uploading" else "Downloading"} ${transferProgress.fileName}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        if (transferProgress.totalBytes > 0) {
                            LinearProgressIndicator(
                                progress = { (transferProgress.bytesTransferred.toFloat() / transferProgress.totalBytes).coerceIn(0f, 1f) },
                                modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                            )
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
                        }
                    }
                } else if (isRemoteBusy) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().testTag("remote_busy_indicator"))
                }
                if (activeConnectionState is ConnectionState.Connected) {
                    // Connected: the server card with disconnect and upload, the folder toolbar
                    // and the folder's entries.
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.secondaryContainer
                    ) {
                        Column(Modifier.padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 10.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        activeConnectionState.server.name,
                                        style = MaterialTheme.typography.titleSmall,
                                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    Text(
                                        activeConnectionState.currentPath,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                                IconButton(onClick = onDisconnectFtp, modifier = Modifier.testTag("remote_disconnect_button")) {
                                    disconnectIcon()
                                }
                            }
                            FilledTonalButton(
                                onClick = onUploadFiles,
                                enabled = !isRemoteBusy,
                                modifier = Modifier.testTag("remote_upload_button")
                            ) {
                                uploadFilesButtonContent()
                            }
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(
                            onClick = onRemoteNavigateUp,
                            enabled = activeConnectionState.currentPath != "/",
                            modifier = Modifier.testTag("remote_up_button")
                        ) {
                            parentFolderIcon()
                        }
                        Spacer(Modifier.weight(1f))
                        IconButton(onClick = onNewRemoteFile, modifier = Modifier.testTag("remote_new_file_button")) {
                            newRemoteFileIcon()
                        }
                        IconButton(onClick = onNewRemoteFolder, modifier = Modifier.testTag("remote_new_folder_button")) {
                            newRemoteFolderIcon()
                        }
                        IconButton(onClick = onRefreshRemote, modifier = Modifier.testTag("remote_refresh_button")) {
                            refreshRemoteIcon()
                        }
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    if (remoteItems.isEmpty()) {
                        Text(
                            "This folder is empty",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(24.dp)
                        )
                    } else {
                        val remoteRow = RemoteEntryItemContent(
                            remoteItems,
                            onRemoteItemSelect,
                            onDownloadRemoteToLocal,
                            onRenameRemoteEntry,
                            onDeleteRemoteEntry
                        )
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            items(remoteItems.size, key = { remoteItems[it].fullPath }) { index -> remoteRow(this, index) }
                        }
                    }
                } else {
                    // Not connected: the failure of the last attempt, if any, then the saved
                    // servers with the add button.
                    if (activeConnectionState is ConnectionState.Error) {
                        Text(
                            "${activeConnectionState.serverName}: ${activeConnectionState.message}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Saved Servers",
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.weight(1f)
                        )
                        TextButton(onClick = onAddFtpServer, modifier = Modifier.testTag("add_server_button")) {
                            addServerButtonContent()
                        }
                    }
                    if (ftpServers.isEmpty()) {
                        Text(
                            "No saved servers yet",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
                        )
                    } else {
                        val serverCard = ServerProfileItemContent(
                            ftpServers,
                            activeConnectionState,
                            onConnectFtpServer,
                            onEditFtpServer,
                            onDeleteFtpServer
                        )
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            items(ftpServers.size, key = { ftpServers[it].id }) { index -> serverCard(this, index) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The description here and the label in tabLocalText come from stringResource, so they follow the
 * device's current locale and configuration; the other labels in this file are literal strings.
 */
@Composable
internal fun ftpConsoleIcon() {
    Icon(imageVector = Icons.Outlined.Terminal, contentDescription = stringResource(R.string.action_ftp_console))
}

@Composable
internal fun tabLocalText() {
    Text(stringResource(R.string.tab_local))
}

/**
 * The auto-mirrored ArrowBack flips horizontally in right-to-left layouts, so the arrow keeps
 * pointing toward the start edge.
 */
@Composable
internal fun upFolderIcon() {
    Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Up folder")
}

@Composable
internal fun newLocalFileIcon() {
    Icon(imageVector = Icons.Outlined.Add, contentDescription = "New local file")
}

@Composable
internal fun newLocalFolderIcon() {
    Icon(imageVector = Icons.Outlined.CreateNewFolder, contentDescription = "New local folder")
}

@Composable
internal fun openFromDeviceIcon() {
    Icon(imageVector = Icons.Outlined.FolderOpen, contentDescription = "Open from device")
}

/**
 * Draws an icon, then a 6 dp gap, then the label. The RowScope receiver places them side by side,
 * as inside a Material3 Button's content. The icon's null description keeps a screen reader from
 * announcing the action twice, since the Text already names it.
 */
@Composable
internal fun RowScope.newFileButtonContent() {
    Icon(imageVector = Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("New File")
}

/**
 * Modifiers apply outside-in, so padding wraps the 16 dp size: the icon takes 16 + 2×7 = 30 dp
 * wide by 16 + 2×3 = 22 dp tall, with the glyph centred. The tertiary tint replaces the inherited
 * content colour.
 */
@Composable
internal fun imageFileIcon() {
    Icon(imageVector = Icons.Outlined.Image, contentDescription = "Image file", 
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp).size(16.dp), 
        tint = MaterialTheme.colorScheme.tertiary)
}

/**
 * Shrinks the icon to 18 dp from Icon's default of 24 dp.
 */
@Composable
internal fun fileActionsIcon() {
    Icon(imageVector = Icons.Outlined.MoreVert, contentDescription = "File actions", modifier = Modifier.size(18.dp))
}

@Composable
internal fun uploadToConnectedFtpText() {
    Text("Upload to Connected FTP")
}

@Composable
internal fun cloudUploadIcon() {
    Icon(imageVector = Icons.Outlined.CloudUpload, contentDescription = null)
}

@Composable
internal fun renameText() {
    Text("Rename")
}

@Composable
internal fun renameIcon() {
    Icon(imageVector = Icons.Outlined.DriveFileRenameOutline, contentDescription = null)
}

@Composable
internal fun deleteText() {
    Text("Delete")
}

@Composable
internal fun deleteIcon() {
    Icon(imageVector = Icons.Outlined.Delete, contentDescription = null)
}

/**
 * Tinted onSecondaryContainer, the scheme's content colour for secondaryContainer surfaces,
 * instead of inheriting LocalContentColor.
 */
@Composable
internal fun disconnectIcon() {
    Icon(imageVector = Icons.Outlined.CloudOff, contentDescription = "Disconnect", tint = MaterialTheme.colorScheme.onSecondaryContainer)
}

/**
 * Same icon, 6 dp gap and label layout as newFileButtonContent, but the Text is styled explicitly
 * with labelLarge.
 */
@Composable
internal fun RowScope.uploadFilesButtonContent() {
    Icon(imageVector = Icons.Outlined.CloudUpload, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Upload Files", style = MaterialTheme.typography.labelLarge)
}

/**
 * Same mirrored arrow as upFolderIcon; only the spoken description differs.
 */
@Composable
internal fun parentFolderIcon() {
    Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Parent folder")
}

@Composable
internal fun newRemoteFileIcon() {
    Icon(imageVector = Icons.Outlined.Add, contentDescription = "New remote file")
}

@Composable
internal fun newRemoteFolderIcon() {
    Icon(imageVector = Icons.Outlined.CreateNewFolder, contentDescription = "New remote folder")
}

@Composable
internal fun refreshRemoteIcon() {
    Icon(imageVector = Icons.Outlined.Refresh, contentDescription = "Refresh remote directory")
}

/**
 * Smaller than the other button contents: a 16 dp icon and a 4 dp gap, against 18 dp and 6 dp.
 */
@Composable
internal fun RowScope.addServerButtonContent() {
    Icon(imageVector = Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text("Add Server")
}

@Composable
internal fun serverOptionsIcon() {
    Icon(imageVector = Icons.Outlined.MoreVert, contentDescription = "Server options", modifier = Modifier.size(18.dp))
}

@Composable
internal fun connectText() {
    Text("Connect")
}

@Composable
internal fun cloudQueueIcon() {
    Icon(imageVector = Icons.Outlined.CloudQueue, contentDescription = null)
}

@Composable
internal fun editText() {
    Text("Edit")
}

@Composable
internal fun editIcon() {
    Icon(imageVector = Icons.Outlined.Edit, contentDescription = null)
}

@Composable
internal fun deleteMenuText() {
    Text("Delete")
}

@Composable
internal fun deleteMenuIcon() {
    Icon(imageVector = Icons.Outlined.Delete, contentDescription = null)
}

/**
 * Draws exactly as imageFileIcon does, including the 30 by 22 dp footprint and the tertiary tint.
 */
@Composable
internal fun imageFileMenuIcon() {
    Icon(imageVector = Icons.Outlined.Image, contentDescription = "Image file", 
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp).size(16.dp), 
        tint = MaterialTheme.colorScheme.tertiary)
}

@Composable
internal fun remoteOptionsIcon() {
    // Uses the same 18 dp MoreVert as fileActionsIcon and serverOptionsIcon; only the
    // accessibility description tells the three apart.
    Icon(imageVector = Icons.Outlined.MoreVert, contentDescription = "Remote options", modifier = Modifier.size(18.dp))
}

@Composable
internal fun saveCopyToLocalText() {
    Text("Save Copy to Local")
}

@Composable
internal fun downloadIcon() {
    Icon(imageVector = Icons.Outlined.Download, contentDescription = null)
}

@Composable
internal fun renameMenuText() {
    Text("Rename")
}

@Composable
internal fun renameMenuIcon() {
    Icon(imageVector = Icons.Outlined.DriveFileRenameOutline, contentDescription = null)
}

@Composable
internal fun deleteDialogText() {
    Text("Delete")
}

@Composable
internal fun deleteDialogIcon() {
    Icon(imageVector = Icons.Outlined.Delete, contentDescription = null)
}
