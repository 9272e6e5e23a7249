/*
 * A callback that hands a remote entry to the view-model to download into the local workspace. It
 * returns Unit, so no result comes back.
 */
package com.example

import com.example.data.remote.RemoteEntry
import com.example.ui.viewmodel.EditorViewModel

/**
 * Downloads a remote entry into the local workspace.
 *
 * @property viewModel The editor view-model that performs the download.
 */
class RemoteEntryDownloader(
    private val viewModel: EditorViewModel
) : (RemoteEntry) -> Unit {
    override fun invoke(entry: RemoteEntry) {
        viewModel.downloadRemoteEntryToLocalWorkspace(entry)
    }
}
