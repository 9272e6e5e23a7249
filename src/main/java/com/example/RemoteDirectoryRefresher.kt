/*
 * A no-argument callback that asks the view-model to reload the listing of the current remote
 * directory.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

/**
 * Refreshes the current remote directory listing.
 *
 * @property viewModel The editor view-model managing the remote browser.
 */
class RemoteDirectoryRefresher(
    private val viewModel: EditorViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshRemoteDirectory()
    }
}
