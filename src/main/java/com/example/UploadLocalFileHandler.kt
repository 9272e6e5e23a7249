/*
 * Returns a function reference bound to this view model that passes each LocalFileItem to
 * uploadLocalFileToRemote.
 */
package com.example

import com.example.data.workspace.LocalFileItem
import com.example.ui.viewmodel.EditorViewModel

/** Binds local-to-remote upload callback. */
internal fun uploadLocalFileHandler(viewModel: EditorViewModel): (LocalFileItem) -> Unit {
    return viewModel::uploadLocalFileToRemote
}
