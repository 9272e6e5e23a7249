/*
 * Renders one server profile row in a lazy list, passing the server at the index, its connecting
 * flag and three callbacks bound to that server to ServerProfileCard.
 */
package com.example.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.local.FtpServerEntity
import com.example.data.remote.ConnectionState

class ServerProfileItemContent(
    private val items: List<FtpServerEntity>,
    private val connectionState: ConnectionState,
    private val onConnectServer: (FtpServerEntity) -> Unit,
    private val onEditServer: (FtpServerEntity) -> Unit,
    private val onDeleteServer: (FtpServerEntity) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val server = items[index]
        // Matches by host alone: while Connecting to host "a", every profile whose host is "a"
        // shows as connecting, and any other state gives false.
        val isConnecting = connectionState is ConnectionState.Connecting &&
            connectionState.host == server.host
        val onConnect = remember(onConnectServer, server) { { onConnectServer(server) } }
        val onEdit = remember(onEditServer, server) { { onEditServer(server) } }
        val onDelete = remember(onDeleteServer, server) { { onDeleteServer(server) } }
        ServerProfileCard(server, isConnecting, onConnect, onEdit, onDelete)
    }
}
