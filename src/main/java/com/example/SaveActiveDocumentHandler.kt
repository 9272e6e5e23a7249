/*
 * Returns the view model's saveActiveDocument as a no-argument callback bound to that same
 * instance.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

/** Binds active document save callback. */
internal fun saveActiveDocumentHandler(viewModel: EditorViewModel): () -> Unit {
    return viewModel::saveActiveDocument
}
