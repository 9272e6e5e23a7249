/*
 * Binds one completion item to its callback as a no-argument action that applies it.
 */
package com.example.ui.components

import com.example.syntax.CompletionItem

private class ApplyCompletionAction(
    private val onApplyCompletion: (CompletionItem) -> Unit,
    private val item: CompletionItem
) : () -> Unit {
    override fun invoke() = onApplyCompletion(item)
}
