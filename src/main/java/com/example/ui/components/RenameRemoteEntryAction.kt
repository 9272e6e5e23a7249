/*
 * Binds one remote entry to the rename callback, giving a no-argument click action.
 */
package com.example.ui.components

import com.example.data.remote.RemoteEntry

private class RenameRemoteEntryAction(
    private val onRenameEntry: (RemoteEntry) -> Unit,
    private val entry: RemoteEntry
) : (() -> Unit) {
    override fun invoke() = onRenameEntry(entry)
}
