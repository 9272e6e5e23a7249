/*
 * Suspends while the view-model tests the connection to a saved server, then hands back its Result
 * so callers read the success string or the failure.
 */
package com.example

import com.example.data.local.FtpServerEntity
import com.example.ui.viewmodel.EditorViewModel

/**
 * Performs a connection test for a saved server and returns its result.
 *
 * @property viewModel The editor view-model that runs the test.
 */
class ServerConnectionTester(
    private val viewModel: EditorViewModel
) : suspend (FtpServerEntity) -> Result<String> {
    override suspend fun invoke(server: FtpServerEntity): Result<String> =
        viewModel.testServerConnection(server)
}
