/*
 * A no-argument callback that ends the active remote session through the view-model's
 * disconnectRemote.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

/**
 * Disconnects the currently active remote session.
 *
 * @property viewModel The editor view-model managing the remote session.
 */
class RemoteDisconnector(
    private val viewModel: EditorViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.disconnectRemote()
    }
}
