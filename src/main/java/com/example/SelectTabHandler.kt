/*
 * Returns selectTab bound to the view model, with the String argument passed through unchanged.
 */
package com.example

import com.example.ui.viewmodel.EditorViewModel

/** Creates tab selection callback for an editor ViewModel. */
internal fun selectTabHandler(viewModel: EditorViewModel): (String) -> Unit {
    return viewModel::selectTab
}
