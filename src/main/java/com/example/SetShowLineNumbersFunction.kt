/*
 * Wraps EditorViewModel.setShowLineNumbers as a (Boolean) -> Unit callback for toggle handlers.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

internal class SetShowLineNumbersFunction(private val viewModel: EditorViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setShowLineNumbers(enabled)
    }
}
