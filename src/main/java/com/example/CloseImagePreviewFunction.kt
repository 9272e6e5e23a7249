/*
 * Wraps closeImagePreview as a no-argument callback that forwards each call to the view model.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

internal class CloseImagePreviewFunction(private val viewModel: EditorViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeImagePreview()
}
