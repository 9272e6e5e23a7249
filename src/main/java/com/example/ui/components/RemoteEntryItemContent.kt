/*
 * Renders one row of a lazy list of remote entries: invoke takes the entry at the given index and
 * passes it to RemoteEntryRow with four callbacks already bound to that entry.
 */
package com.example.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.remote.RemoteEntry

class RemoteEntryItemContent(
    private val items: List<RemoteEntry>,
    private val onOpenEntry: (RemoteEntry) -> Unit,
    private val onDownloadEntry: (RemoteEntry) -> Unit,
    private val onRenameEntry: (RemoteEntry) -> Unit,
    private val onDeleteEntry: (RemoteEntry) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Each remember is keyed on both the callback and the entry, so the same zero-argument
        // lambda is reused across recompositions until either changes.
        val onOpen = remember(onOpenEntry, entry) { { onOpenEntry(entry) } }
        val onDownload = remember(onDownloadEntry, entry) { { onDownloadEntry(entry) } }
        val onRename = remember(onRenameEntry, entry) { { onRenameEntry(entry) } }
        val onDelete = remember(onDeleteEntry, entry) { { onDeleteEntry(entry) } }
        RemoteEntryRow(entry, onOpen, onDownload, onRename, onDelete)
    }
}
