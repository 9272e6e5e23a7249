/*
 * Binds a quick symbol to its callback, passing insertText and cursorBack when invoked.
 */
package com.example.ui.components

private class InsertSnippetAction(
    private val onInsertSnippet: (String, Int) -> Unit,
    private val sym: QuickSymbol
) : () -> Unit {
    override fun invoke() = onInsertSnippet(sym.insertText, sym.cursorBack)
}
