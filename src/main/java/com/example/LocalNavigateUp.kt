/*
 * A no-argument callback that moves the local file browser to its parent directory through the
 * view-model.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

/**
 * Navigates the local browser up one directory.
 *
 * @property viewModel The editor view-model managing the file browser.
 */
class LocalNavigateUp(
    private val viewModel: EditorViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.navigateLocalUp()
    }
}
