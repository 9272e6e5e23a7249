/*
 * Binds one saved FTP server to the edit callback, giving a no-argument action.
 */
package com.example.ui.components

import com.example.data.local.FtpServerEntity

private class EditServerAction(
    private val onEditServer: (FtpServerEntity) -> Unit,
    private val server: FtpServerEntity
) : (() -> Unit) {
    override fun invoke() = onEditServer(server)
}
