/*
 * A callback for the palette search field that forwards every query change, including an empty
 * string, straight to the view-model.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

/**
 * Pushes search-query changes into the command-palette view model.
 *
 * @property viewModel The editor view-model backing the palette UI.
 */
class PaletteQueryUpdater(
    private val viewModel: EditorViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.updatePaletteQuery(query)
    }
}
