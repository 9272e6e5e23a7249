/*
 * Returns setTabSize bound to the view model; this function does not check the Int before
 * forwarding it.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

/** Creates editor tab-width callback for an editor ViewModel. */
internal fun tabSizeSetter(viewModel: EditorViewModel): (Int) -> Unit {
    return viewModel::setTabSize
}
