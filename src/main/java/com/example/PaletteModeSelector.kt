/*
 * A callback that forwards a chosen palette mode to the view-model, so UI code needs only a
 * (PaletteMode) -> Unit.
 */
package com.example

import com.example.syntax.PaletteMode
import com.example.ui.viewmodel.EditorViewModel

/**
 * Selects the active command-palette mode.
 *
 * @property viewModel The editor view-model backing the palette UI.
 */
class PaletteModeSelector(
    private val viewModel: EditorViewModel
) : (PaletteMode) -> Unit {
    override fun invoke(mode: PaletteMode) {
        viewModel.selectPaletteMode(mode)
    }
}
