/*
 * Returns the view model's setThemeMode as a ThemeMode callback bound to that instance.
 */
package com.example

import com.example.data.local.ThemeMode
import com.example.ui.viewmodel.EditorViewModel

/** Creates callback for theme updates. */
internal fun setThemeModeFromMain(viewModel: EditorViewModel): (ThemeMode) -> Unit {
    return viewModel::setThemeMode
}
