/*
 * A quick symbol holds a label, its insert text and cursorBack, which defaults to zero.
 */
package com.example.ui.components

internal data class QuickSymbol(
    val label: String,
    val insertText: String,
    val cursorBack: Int = 0,
)
