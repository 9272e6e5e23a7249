/*
 * A no-argument callback that clears the FTP logs held by the view-model when invoked.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

/**
 * Clears the FTP logs.
 *
 * @property viewModel The editor view-model that holds the logs.
 */
class FtpLogsClearer(
    private val viewModel: EditorViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearFtpLogs()
    }
}
