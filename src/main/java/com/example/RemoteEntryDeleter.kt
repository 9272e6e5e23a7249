/*
 * A callback that asks the view-model to delete the given remote entry. It returns Unit, so it
 * reports neither success nor failure.
 */
package com.example

import com.example.data.remote.RemoteEntry
import com.example.ui.viewmodel.EditorViewModel

/**
 * Deletes the selected remote entry.
 *
 * @property viewModel The editor view-model that performs the deletion.
 */
class RemoteEntryDeleter(
    private val viewModel: EditorViewModel
) : (RemoteEntry) -> Unit {
    override fun invoke(entry: RemoteEntry) {
        viewModel.deleteRemoteEntry(entry)
    }
}
