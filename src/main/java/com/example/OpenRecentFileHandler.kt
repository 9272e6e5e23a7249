/*
 * Returns openRecentFile bound to the view model, so each RecentFileEntity given to the callback
 * is forwarded directly to it.
 */
package com.example

import com.example.data.local.RecentFileEntity
import com.example.ui.viewmodel.EditorViewModel

/** Creates callback for opening recent files. */
internal fun openRecentFileHandler(viewModel: EditorViewModel): (RecentFileEntity) -> Unit {
    return viewModel::openRecentFile
}
