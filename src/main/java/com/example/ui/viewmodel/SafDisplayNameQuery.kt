/*
 * Asks the workspace repository for a content URI's display name.
 */
package com.example.ui.viewmodel

import android.net.Uri

internal suspend fun EditorViewModel.queryDisplayName(uri: Uri): String? {
    return workspaceRepo.queryDisplayName(uri)
}
