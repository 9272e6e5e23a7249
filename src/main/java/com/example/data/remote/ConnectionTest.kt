package com.example.data.remote

import com.example.data.local.FtpServerEntity
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import java.util.Properties
import org.apache.commons.net.ftp.FTPReply
import org.apache.commons.net.ftp.FTPSClient

internal class ConnectionTest(
    private val server: FtpServerEntity,
    private val manager: RemoteClientManager,
) {
        suspend operator fun invoke(): Result<String> = runCatching {
            val protocol = RemoteProtocol.fromId(server.protocol)
            when (protocol) {
                RemoteProtocol.SFTP -> {
                    val jsch = JSch()
                    val session = jsch.getSession(server.username, server.host, server.port).apply {
                        setPassword(server.password)
                        setConfig(Properties().apply { put("StrictHostKeyChecking", "no") })
                        timeout = 12000
                        serverAliveInterval = 10000
                        serverAliveCountMax = 2
                    }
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
                        client.controlEncoding = "UTF-8"
                        client.connectTimeout = 12000
                        client.defaultTimeout = 15000
                        client.isRemoteVerificationEnabled = false
                        client.connect(server.host, server.port)
                        client.soTimeout = 15000
                        val reply = client.replyCode
                        if (!FTPReply.isPositiveCompletion(reply)) {
                            error("Server refused connection (FTP $reply)")
                        }
                        if (!client.login(server.username, server.password)) {
                            error("Authentication failed: ${client.replyString.trim()}")
                        }
                        if (protocol != RemoteProtocol.FTP && client is FTPSClient) {
                            client.execPBSZ(0)
                            client.execPROT("P")
                        }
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
