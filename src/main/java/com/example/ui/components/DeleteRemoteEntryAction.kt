/*
 * Binds one remote entry to the delete callback, giving a no-argument click action.
 */
package com.example.ui.components

import com.example.data.remote.RemoteEntry

private class DeleteRemoteEntryAction(
    private val onDeleteEntry: (RemoteEntry) -> Unit,
    private val entry: RemoteEntry
) : (() -> Unit) {
    override fun invoke() = onDeleteEntry(entry)
}
