/*
 * Turns key events into command-palette openings on the view-model. It returns whether the event
 * was consumed, so the caller can pass unhandled keys on. Only key-down events with Ctrl or Meta
 * held are considered.
 */
package com.example

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.example.syntax.PaletteMode
import com.example.ui.viewmodel.EditorViewModel

/**
 * Handles command-palette keyboard shortcuts for a key event.
 * Returns true when the event has been fully handled.
 *
 * @property viewModel The editor view-model used to open the palette.
 */
class PaletteKeyShortcut(
    private val viewModel: EditorViewModel
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        var handled = false
        // Key-up events and keys pressed without Ctrl or Meta always return false.
        if (event.type == KeyEventType.KeyDown && (event.isCtrlPressed || event.isMetaPressed)) {
            if (event.key == Key.P) {
                // Ctrl+P or Meta+P opens mode ALL, and adding Shift opens mode COMMANDS instead.
                viewModel.openCommandPalette(if (event.isShiftPressed) PaletteMode.COMMANDS else PaletteMode.ALL)
                handled = true
            } else if (event.key == Key.O && event.isShiftPressed) {
                // Only Shift+Ctrl+O or Shift+Meta+O reaches here; without Shift, O returns false.
                viewModel.openCommandPalette(PaletteMode.FUNCTIONS)
                handled = true
            }
        }
        return handled
    }
}
