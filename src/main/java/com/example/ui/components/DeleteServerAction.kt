/*
 * Binds one saved FTP server to the delete callback, giving a no-argument action.
 */
package com.example.ui.components

import com.example.data.local.FtpServerEntity

private class DeleteServerAction(
    private val onDeleteServer: (FtpServerEntity) -> Unit,
    private val server: FtpServerEntity
) : (() -> Unit) {
    override fun invoke() = onDeleteServer(server)
}
