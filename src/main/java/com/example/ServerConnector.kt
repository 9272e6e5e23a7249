/*
 * A callback that starts a connection to the given saved server through the view-model. It returns
 * Unit, so callers get no outcome from it.
 */
package com.example

import com.example.data.local.FtpServerEntity
import com.example.ui.viewmodel.EditorViewModel

/**
 * Connects to the given server entry.
 *
 * @property viewModel The editor view-model that opens the connection.
 */
class ServerConnector(
    private val viewModel: EditorViewModel
) : (FtpServerEntity) -> Unit {
    override fun invoke(server: FtpServerEntity) {
        viewModel.connectToServer(server)
    }
}
