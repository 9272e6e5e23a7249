/*
 * Models the open dialog as one value from a closed set, so one dialog is described at a time;
 * data variants carry the side or item they act on.
 */
package com.example

import com.example.data.local.FtpServerEntity
import com.example.data.remote.RemoteEntry
import com.example.data.workspace.LocalFileItem

/** Which modal dialog (if any) is currently shown. */
sealed interface ActiveModal {
    data object None : ActiveModal
    data object Settings : ActiveModal
    data object LanguagePicker : ActiveModal
    data object GoToLine : ActiveModal
    data object FtpConsole : ActiveModal

    /** Add/edit FTP server; null = new. */
    data class FtpServerForm(val existing: FtpServerEntity?) : ActiveModal

    /** New file/folder; isRemote picks the side. */
    data class NewFile(val isRemote: Boolean) : ActiveModal
    data class NewFolder(val isRemote: Boolean) : ActiveModal
    /**
     * Local and remote renames use separate variants holding their own item types.
     */
    data class RenameLocal(val item: LocalFileItem) : ActiveModal
    data class RenameRemote(val entry: RemoteEntry) : ActiveModal
}
