/*
 * Supplies small stateless composables, each emitting one Material icon, one Text, or an
 * icon-gap-label sequence for the explorer drawer's toolbars, menus and buttons. None take
 * parameters; each reads only string resources and the current MaterialTheme, so any of them can
 * be called anywhere in a composition. Icons given a contentDescription are announced by
 * accessibility services, while those passed null are treated as decorative. The RowScope variants
 * lay their parts out horizontally and can only be invoked from a row-scoped content lambda.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.R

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
