/*
 * Binds one saved FTP server to the connect callback, giving a no-argument action.
 */
package com.example.ui.components

import com.example.data.local.FtpServerEntity

private class ConnectServerAction(
    private val onConnectServer: (FtpServerEntity) -> Unit,
    private val server: FtpServerEntity
) : (() -> Unit) {
    override fun invoke() = onConnectServer(server)
}
