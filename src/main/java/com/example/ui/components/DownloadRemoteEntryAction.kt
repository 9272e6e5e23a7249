/*
 * Binds one remote entry to the download callback, giving a no-argument click action.
 */
package com.example.ui.components

import com.example.data.remote.RemoteEntry

private class DownloadRemoteEntryAction(
    private val onDownloadEntry: (RemoteEntry) -> Unit,
    private val entry: RemoteEntry
) : (() -> Unit) {
    override fun invoke() = onDownloadEntry(entry)
}
