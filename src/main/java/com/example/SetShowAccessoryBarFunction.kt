/*
 * Wraps EditorViewModel.setShowAccessoryBar as a (Boolean) -> Unit callback, passing each value
 * unchanged.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

internal class SetShowAccessoryBarFunction(private val viewModel: EditorViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setShowAccessoryBar(enabled)
    }
}
