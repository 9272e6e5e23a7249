/*
 * Returns a function reference bound to this view model that forwards each LocalFileItem to
 * deleteLocalItem.
 */
package com.example

import com.example.data.workspace.LocalFileItem
import com.example.ui.viewmodel.EditorViewModel

/** Binds local item deletion callback. */
internal fun deleteLocalItemHandler(viewModel: EditorViewModel): (LocalFileItem) -> Unit {
    return viewModel::deleteLocalItem
}
