/*
 * Checks that a saved server is reachable by opening a short-lived connection for its protocol and
 * returning a readable message, with any exception captured in the Result. SFTP goes through a
 * JSch session and sftp channel. Every other protocol goes through an FTP client from the manager.
 * Both branches tear the connection down in a finally block.
 */
package com.example.data.remote

import com.example.data.local.FtpServerEntity
import com.jcraft.jsch.ChannelSftp

internal class ConnectionTest(
    private val server: FtpServerEntity,
    private val manager: RemoteClientManager,
) {
        suspend operator fun invoke(): Result<String> = runCatching {
            val protocol = RemoteProtocol.fromId(server.protocol)
            when (protocol) {
                RemoteProtocol.SFTP -> {
                    val session = manager.createSftpSession(server)
                    // JSch timeouts are in milliseconds: 12 s for the SSH handshake and 10 s for
                    // opening the channel.
                    session.connect(12000)
                    try {
                        val channel = session.openChannel("sftp") as ChannelSftp
                        channel.connect(10000)
                        val home = channel.pwd()
                        channel.disconnect()
                        "SFTP handshake succeeded (pwd: $home)"
                    } finally {
                        session.disconnect()
                    }
                }
                else -> {
                    val client = manager.createFtpClient(protocol)
                    try {
                        manager.connectFtp(client, server)
                        // A failing system-type query does not fail the test; the message just
                        // falls back to a generic label.
                        val sys = runCatching { client.systemType }.getOrNull() ?: "FTP Server"
                        runCatching { client.logout() }
                        "Connected to $sys"
                    } finally {
                        if (client.isConnected) {
                            runCatching { client.disconnect() }
                        }
                    }
                }
            }
        }
}
