/*
 * Returns setThemeMode bound to the given view model, for use as a ThemeMode callback.
 */
package com.example

import com.example.data.local.ThemeMode
import com.example.ui.viewmodel.EditorViewModel

/** Creates callback for theme updates. */
internal fun setThemeModeFromIde(viewModel: EditorViewModel): (ThemeMode) -> Unit {
    return viewModel::setThemeMode
}
