/*
 * A no-argument callback that moves the remote browser to its parent directory through the
 * view-model.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

/**
 * Navigates the remote browser up one directory.
 *
 * @property viewModel The editor view-model managing the remote browser.
 */
class RemoteNavigateUp(
    private val viewModel: EditorViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.navigateRemoteUp()
    }
}
