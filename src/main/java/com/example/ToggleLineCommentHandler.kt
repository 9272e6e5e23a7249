/*
 * Returns the view model's toggleLineComment as a no-argument callback bound to that instance.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

/** Binds line-comment toggle callback. */
internal fun toggleLineCommentHandler(viewModel: EditorViewModel): () -> Unit {
    return viewModel::toggleLineComment
}
