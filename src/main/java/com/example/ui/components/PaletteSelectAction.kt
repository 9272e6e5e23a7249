/*
 * Wraps a palette as a no-argument action that sends the palette's id to onSetSyntaxPalette when
 * invoked.
 */
package com.example.ui.components

import com.example.ui.theme.SyntaxPalette

internal class PaletteSelectAction(
    private val onSetSyntaxPalette: (String) -> Unit,
    private val palette: SyntaxPalette,
) : () -> Unit {
    override fun invoke() {
        onSetSyntaxPalette(palette.id)
    }
}
