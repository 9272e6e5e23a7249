/*
 * Returns closeTab bound to the view model, forwarding the String argument unchanged.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

/** Creates tab-close callback for an editor ViewModel. */
internal fun closeTabHandler(viewModel: EditorViewModel): (String) -> Unit {
    return viewModel::closeTab
}
