/*
 * Wraps EditorViewModel.setAutoIndent as a (Boolean) -> Unit callback, passing each value
 * unchanged.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

internal class SetAutoIndentFunction(private val viewModel: EditorViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAutoIndent(enabled)
    }
}
