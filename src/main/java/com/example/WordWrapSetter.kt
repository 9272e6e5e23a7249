/*
 * Returns setWordWrap bound to the view model, forwarding the Boolean flag unchanged.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

/** Creates editor word-wrap callback for an editor ViewModel. */
internal fun wordWrapSetter(viewModel: EditorViewModel): (Boolean) -> Unit {
    return viewModel::setWordWrap
}
