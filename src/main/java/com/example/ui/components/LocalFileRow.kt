/*
 * Draws one row of the local explorer list: a folder or file icon, the name over its size, a
 * badge for the detected language (or the image mark) and a menu with upload, rename and delete.
 * Tapping the row opens the item; the menu's upload entry is offered for files only while an FTP
 * server is connected.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.workspace.LocalFileItem
import com.example.syntax.LanguageRegistry

/**
 * Each menu entry closes the menu before it calls back, so the menu is never left open over a
 * dialog the callback opens.
 */
@Composable
internal fun LocalFileRow(
    item: LocalFileItem,
    isFtpConnected: Boolean,
    onOpen: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onUploadToRemote: () -> Unit,
) {
    var showMenu by remember { mutableStateOf(false) }
    val isImage = !item.isDirectory && LanguageRegistry.isImageFilename(item.name)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp)
            .testTag("local_item_${item.name}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = if (item.isDirectory) Icons.Outlined.Folder else Icons.Outlined.Description,
            contentDescription = null,
            tint = if (item.isDirectory) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) keeps the badge and the menu button at the row's end however long the name.
        Column(Modifier.weight(1f)) {
            Text(
                item.name,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                if (item.isDirectory) "Folder" else formatByteSize(item.sizeBytes),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Images get the image mark; other files the detected language's badge in its accent
        // colour, padded to the same footprint; folders get neither.
        if (isImage) {
            imageFileIcon()
        } else if (!item.isDirectory) {
            val language = LanguageRegistry.detectForFilename(item.name)
            Text(
                language.shortBadge,
                color = language.accentColor,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp)
            )
        }
        Box {
            IconButton(onClick = { showMenu = true }, modifier = Modifier.testTag("local_item_menu_${item.name}")) {
                fileActionsIcon()
            }
            DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                if (isFtpConnected && !item.isDirectory) {
                    DropdownMenuItem(
                        text = { uploadToConnectedFtpText() },
                        leadingIcon = { cloudUploadIcon() },
                        onClick = {
                            showMenu = false
                            onUploadToRemote()
                        },
                        modifier = Modifier.testTag("local_menu_upload")
                    )
                }
                DropdownMenuItem(
                    text = { renameText() },
                    leadingIcon = { renameIcon() },
                    onClick = {
                        showMenu = false
                        onRename()
                    },
                    modifier = Modifier.testTag("local_menu_rename")
                )
                DropdownMenuItem(
                    text = { deleteText() },
                    leadingIcon = { deleteIcon() },
                    onClick = {
                        showMenu = false
                        onDelete()
                    },
                    modifier = Modifier.testTag("local_menu_delete")
                )
            }
        }
    }
}

/**
 * Bytes below 1 KB are shown as bytes, then KB and MB with one decimal: 1536 gives "1.5 KB".
 */
internal fun formatByteSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(java.util.Locale.US, "%.1f KB", bytes / 1024.0)
    else -> String.format(java.util.Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
}
