/*
 * Draws one local file row of a lazy list by index. It binds each per-item callback to that item,
 * then passes the callbacks and the FTP connection flag to LocalFileRow. Each bound lambda is
 * remembered under its callback and item, so recomposing with the same pair reuses it.
 */
package com.example.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.workspace.LocalFileItem

internal class LocalExplorerItemContent(
    private val items: List<LocalFileItem>,
    private val isFtpConnected: Boolean,
    private val onOpenItem: (LocalFileItem) -> Unit,
    private val onRenameItem: (LocalFileItem) -> Unit,
    private val onDeleteItem: (LocalFileItem) -> Unit,
    private val onUploadItemToRemote: (LocalFileItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val openItem = remember(onOpenItem, item) { { onOpenItem(item) } }
        val renameItem = remember(onRenameItem, item) { { onRenameItem(item) } }
        val deleteItem = remember(onDeleteItem, item) { { onDeleteItem(item) } }
        val uploadItem = remember(onUploadItemToRemote, item) { { onUploadItemToRemote(item) } }
        LocalFileRow(
            item,
            isFtpConnected,
            openItem,
            renameItem,
            deleteItem,
            uploadItem
        )
    }
}
