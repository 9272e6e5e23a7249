/*
 * Binds one remote entry to the open callback, giving a no-argument action.
 */
package com.example.ui.components

import com.example.data.remote.RemoteEntry

private class OpenRemoteEntryAction(
    private val onOpenEntry: (RemoteEntry) -> Unit,
    private val entry: RemoteEntry
) : (() -> Unit) {
    override fun invoke() = onOpenEntry(entry)
}
