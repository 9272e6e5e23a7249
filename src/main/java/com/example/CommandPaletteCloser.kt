/*
 * A no-argument callback that asks the view-model to close the command palette overlay whenever it
 * is invoked.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

/**
 * Closes the command palette overlay.
 *
 * @property viewModel The editor view-model backing the palette UI.
 */
class CommandPaletteCloser(
    private val viewModel: EditorViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.closeCommandPalette()
    }
}
