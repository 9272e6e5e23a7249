/*
 * Returns setFontSize bound to the view model; this function does not check the Int before
 * forwarding it.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

/** Creates editor font-size callback for an editor ViewModel. */
internal fun fontSizeSetter(viewModel: EditorViewModel): (Int) -> Unit {
    return viewModel::setFontSize
}
