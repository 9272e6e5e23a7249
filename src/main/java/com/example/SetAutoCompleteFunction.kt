/*
 * Wraps EditorViewModel.setAutoComplete as a (Boolean) -> Unit callback, passing each value
 * unchanged.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

internal class SetAutoCompleteFunction(private val viewModel: EditorViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAutoComplete(enabled)
    }
}
