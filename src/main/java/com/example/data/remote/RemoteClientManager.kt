/*
 * The FTP, FTPS and SFTP client behind the remote explorer. It holds one live connection (an SFTP
 * channel or an FTP client), publishes its state, the current listing, the protocol log and the
 * transfer progress as flows, and hands each job to the piece that does it. Every job runs on the
 * IO dispatcher through withConnectedRetry, which reconnects once when the connection was lost.
 */
package com.example.data.remote

import com.example.data.local.FtpServerEntity
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.File
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.apache.commons.net.ProtocolCommandEvent
import org.apache.commons.net.ProtocolCommandListener
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply
import org.apache.commons.net.ftp.FTPSClient
import org.apache.commons.net.util.TrustManagerUtils

/**
 * Holds at most one live connection: an SFTP channel with its SSH session, or an FTP client,
 * together with activeServer while connected. The public StateFlows are read-only views of
 * internal MutableStateFlows, which the download, listing and rename functions in this package
 * also write. Calls that touch the connection hold connectionLock, so two jobs never interleave
 * commands on the same socket.
 */
class RemoteClientManager {
    /**
     * Goes from Disconnected to Connecting and then to Connected or Error during connect.
     * listRemoteDirectory also sets Connected, with the new path, after a listing succeeds.
     */
    internal val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    internal val _entries = MutableStateFlow<List<RemoteEntry>>(emptyList())
    val entries: StateFlow<List<RemoteEntry>> = _entries.asStateFlow()
    /**
     * Each log call appends to a fresh list, so the log keeps growing until clearLogs empties it.
     */
    private val _logs = MutableStateFlow<List<FtpLogEntry>>(emptyList())
    val logs: StateFlow<List<FtpLogEntry>> = _logs.asStateFlow()
    internal val _transferProgress = MutableStateFlow<TransferProgress?>(null)
    val transferProgress: StateFlow<TransferProgress?> = _transferProgress.asStateFlow()

    /**
     * Always a normalized path. It changes only after a listing succeeds and is reset to "/" on
     * disconnect; downloads pass it as their retry path.
     */
    internal var currentRemotePath: String = "/"
    /**
     * Non-null only while an SFTP connection is open. listDirectoryInternal and isConnectionAlive
     * pick the SFTP branch by testing this field, not the profile's protocol.
     */
    internal var sftpChannel: ChannelSftp? = null
    internal var ftpClient: FTPClient? = null
    private var sshSession: Session? = null
    private var activeServer: FtpServerEntity? = null

    // One control connection carries one command at a time.
    private val connectionLock = Mutex()

    /**
     * Closes any previous connection first, so calling connect again replaces the connection
     * instead of adding one. On failure, the second closeConnection drops whatever openConnection
     * had half set up, for example an FTP socket whose login was refused. The Error state falls
     * back to toString when the exception has no message.
     */
    suspend fun connect(server: FtpServerEntity): Result<Unit> = withContext(Dispatchers.IO) {
        connectionLock.withLock {
            closeConnection()
            _connectionState.value = ConnectionState.Connecting(server.name, server.host)
            runCatching {
                openConnection(server, normalizeRemotePath(server.initialPath))
                log(LogLevel.SUCCESS, "Connected to ${server.name}")
            }.onFailure {
                closeConnection()
                _connectionState.value = ConnectionState.Error(server.name, it.message ?: it.toString())
                log(LogLevel.ERROR, "Connection failed: ${it.message}")
            }
        }
    }

    /**
     * activeServer is read before closeConnection clears it, so the log line can name the server.
     * With nothing connected, the state is still reset but nothing is logged.
     */
    suspend fun disconnect(): Unit = withContext(Dispatchers.IO) {
        connectionLock.withLock {
            val server = activeServer
            closeConnection()
            _entries.value = emptyList()
            currentRemotePath = "/"
            _connectionState.value = ConnectionState.Disconnected
            if (server != null) log(LogLevel.INFO, "Disconnected from ${server.name}")
        }
    }

    fun clearLogs() { _logs.value = emptyList() }

    suspend fun listDirectory(path: String): Result<List<RemoteEntry>> = listRemoteDirectory(this, path)

    suspend fun downloadFile(remotePath: String, destination: File): Result<File> =
        downloadRemoteFile(this, remotePath, destination)

    suspend fun uploadFile(localFile: File, remoteDirPath: String, remoteFileName: String): Result<String> =
        coroutineScope { UploadFileAction(remoteDirPath, remoteFileName, localFile, this@RemoteClientManager)(this) }

    suspend fun renameEntry(entry: RemoteEntry, newName: String): Result<Unit> = renameRemoteEntry(this, entry, newName)

    suspend fun deleteEntry(entry: RemoteEntry): Result<Unit> = EntryDeletion(entry, this)()

    suspend fun createDirectory(parentPath: String, folderName: String): Result<Unit> =
        DirectoryCreation(parentPath, folderName, this)()

    suspend fun createEmptyFile(parentPath: String, fileName: String, initialContent: String): Result<String> =
        FileCreation(parentPath, fileName, initialContent, this)()

    suspend fun testConnection(server: FtpServerEntity): Result<String> =
        withContext(Dispatchers.IO) { ConnectionTest(server, this@RemoteClientManager)() }

    /**
     * update reruns its lambda if another thread changed the list in the meantime, so entries
     * logged at the same moment from the FTP command listener and from a job are both kept.
     */
    internal fun log(level: LogLevel, message: String) {
        _logs.update { it + FtpLogEntry(level = level, message = message) }
    }

    /**
     * Runs [block] on the live connection. When it fails and the connection turns out to be gone,
     * reconnects to the same server at [retryPath] and runs [block] once more.
     */
    internal suspend fun <T> withConnectedRetry(
        operation: String,
        retryPath: String,
        block: (FtpServerEntity) -> T,
    ): T = withContext(Dispatchers.IO) {
        // Mutex is not reentrant, so block must not call connect, disconnect or
        // withConnectedRetry; it would wait forever on the lock it already holds.
        connectionLock.withLock {
            // Thrown outside the try, so a call made while disconnected fails at once with no
            // reconnect.
            val server = activeServer ?: error("Not connected")
            try {
                block(server)
            } catch (e: Exception) {
                // An error on a live connection, such as a permission denial, is rethrown
                // unchanged; only a dropped connection leads to a reconnect.
                if (isConnectionAlive()) throw e
                log(LogLevel.INFO, "$operation: connection lost, reconnecting to ${server.host}")
                closeConnection()
                // openConnection relists retryPath and publishes Connected for it, so after a
                // reconnect the shown folder is retryPath. If this step or the second block
                // throws, the exception propagates and no third attempt is made.
                openConnection(server, normalizeRemotePath(retryPath))
                block(server)
            }
        }
    }

    /**
     * Lists [path] on the live connection, directories first, then by name.
     */
    internal fun listDirectoryInternal(path: String): List<RemoteEntry> {
        val channel = sftpChannel
        val entries = if (channel != null) {
            // ls returns an untyped Vector, so filterIsInstance both casts and drops anything
            // else. The "." and ".." entries are removed so the folder and its parent never appear
            // as children.
            channel.ls(path).filterIsInstance<ChannelSftp.LsEntry>()
                .filter { it.filename != "." && it.filename != ".." }
                .map {
                    // mTime is in seconds. Multiplying by 1000L makes the product a Long, so
                    // 3000000 s becomes 3000000000 ms instead of overflowing Int.
                    RemoteEntry(
                        name = it.filename,
                        fullPath = joinRemotePath(path, it.filename),
                        isDirectory = it.attrs.isDir,
                        sizeBytes = it.attrs.size,
                        modifiedAtMillis = it.attrs.mTime * 1000L,
                        permissions = it.attrs.permissionsString,
                    )
                }
        } else {
            val client = ftpClient ?: error("FTP client closed")
            // listFiles with no argument lists the working directory, so this change of directory
            // is what selects the folder. It also leaves the FTP working directory at path
            // afterwards.
            if (!client.changeWorkingDirectory(path)) error("Cannot open $path: ${client.replyString.trim()}")
            client.listFiles().filterNotNull()
                .filter { it.name != "." && it.name != ".." }
                .map {
                    // permissions is not passed for FTP entries, and a missing timestamp becomes
                    // 0.
                    RemoteEntry(
                        name = it.name,
                        fullPath = joinRemotePath(path, it.name),
                        isDirectory = it.isDirectory,
                        sizeBytes = it.size,
                        modifiedAtMillis = it.timestamp?.timeInMillis ?: 0L,
                    )
                }
        }
        // Directories come first, then names compared case-insensitively: folders lib and Docs
        // with files z.md and B.txt sort as Docs, lib, B.txt, z.md.
        return entries.sortedWith(NameThenByComparator(DescendingDirectoryComparator()))
    }

    /**
     * A plain client for FTP, or a TLS one for FTPS (implicit or explicit) that takes the
     * server's certificate as given. Its commands and replies go to the log.
     */
    internal fun createFtpClient(protocol: RemoteProtocol): FTPClient {
        // The second FTPSClient argument chooses between two modes. true means implicit TLS, where
        // the socket is encrypted from the start; false means explicit TLS, which upgrades a plain
        // connection with AUTH TLS.
        val client = when (protocol) {
            RemoteProtocol.FTPS_EXPLICIT -> FTPSClient("TLS", false)
            RemoteProtocol.FTPS_IMPLICIT -> FTPSClient("TLS", true)
            else -> FTPClient()
        }
        if (client is FTPSClient) client.trustManager = TrustManagerUtils.getAcceptAllTrustManager()
        client.addProtocolCommandListener(object : ProtocolCommandListener {
            override fun protocolCommandSent(event: ProtocolCommandEvent) {
                // PASS commands are logged with the password masked. trim drops the trailing CRLF
                // of each command and reply.
                val message = if (event.command.equals("PASS", ignoreCase = true)) "PASS ******" else event.message
                log(LogLevel.COMMAND, message.trim())
            }

            override fun protocolReplyReceived(event: ProtocolCommandEvent) {
                log(LogLevel.RESPONSE, event.message.trim())
            }
        })
        return client
    }

    /**
     * Passive or active data connections as the profile says, and binary transfers.
     */
    internal fun applyFtpTransferMode(client: FTPClient, server: FtpServerEntity) {
        // Binary type stops ASCII mode from rewriting line endings in transferred bytes. The
        // download code calls this again before each FTP transfer.
        if (server.passiveMode) client.enterLocalPassiveMode() else client.enterLocalActiveMode()
        client.setFileType(FTP.BINARY_FILE_TYPE)
    }

    /** An SSH session for the profile with the fixed timeouts and keep-alive, not yet connected. */
    internal fun createSftpSession(server: FtpServerEntity): Session =
        JSch().getSession(server.username, server.host, server.port).apply {
            setPassword(server.password)
            setConfig(Properties().apply { put("StrictHostKeyChecking", "no") })
            // JSch timeouts are in milliseconds: 12 seconds for socket reads, plus a keep-alive
            // every 10 seconds that ends the session after two go unanswered.
            timeout = 12000
            serverAliveInterval = 10000
            serverAliveCountMax = 2
        }

    /**
     * Connects and logs in with the fixed timeouts; on FTPS the data channel is protected too.
     */
    internal fun connectFtp(client: FTPClient, server: FtpServerEntity) {
        // Set before connect so that file names in commands and listings are sent and read as
        // UTF-8.
        client.controlEncoding = "UTF-8"
        client.connectTimeout = 12000
        client.defaultTimeout = 15000
        client.isRemoteVerificationEnabled = false
        client.connect(server.host, server.port)
        // soTimeout applies to the open socket, so it can only be set after connect.
        client.soTimeout = 15000
        // The reply code at this point is the server's greeting; anything other than a 2xx reply
        // ends the connect.
        if (!FTPReply.isPositiveCompletion(client.replyCode)) {
            error("Server refused connection (FTP ${client.replyCode})")
        }
        if (!client.login(server.username, server.password)) {
            error("Authentication failed: ${client.replyString.trim()}")
        }
        if (client is FTPSClient) {
            // PBSZ 0 followed by PROT P asks the server to run data connections over TLS as well.
            // FTPS requires PBSZ to come before PROT.
            client.execPBSZ(0)
            client.execPROT("P")
        }
    }

    /**
     * activeServer, sshSession and ftpClient are stored before connecting so that, if a later step
     * throws, closeConnection can still reach and close what was opened.
     */
    private fun openConnection(server: FtpServerEntity, path: String) {
        val protocol = RemoteProtocol.fromId(server.protocol)
        log(LogLevel.INFO, "Connecting to ${server.host}:${server.port} (${protocol.label})")
        activeServer = server
        if (protocol == RemoteProtocol.SFTP) {
            val session = createSftpSession(server)
            sshSession = session
            session.connect(12000)
            val channel = session.openChannel("sftp") as ChannelSftp
            channel.connect(10000)
            sftpChannel = channel
        } else {
            val client = createFtpClient(protocol)
            ftpClient = client
            connectFtp(client, server)
            applyFtpTransferMode(client, server)
        }
        // The first listing is part of connecting. If it fails, connect reports an error even
        // though the login worked, and Connected is published only after it succeeds.
        val entries = listDirectoryInternal(path)
        currentRemotePath = path
        _entries.value = entries
        _connectionState.value = ConnectionState.Connected(server, path)
    }

    /**
     * For SFTP only the channel flag is checked. For FTP the socket must be connected and a NOOP
     * must succeed, and an exception from sendNoOp counts as a dead connection. No client at all
     * also counts as dead.
     */
    private fun isConnectionAlive(): Boolean {
        sftpChannel?.let { return it.isConnected }
        val client = ftpClient ?: return false
        return client.isConnected && runCatching { client.sendNoOp() }.getOrDefault(false)
    }

    /**
     * Each disconnect is wrapped in runCatching so one failing close does not stop the others. All
     * fields end up null either way, and when nothing is open only that nulling happens.
     */
    private fun closeConnection() {
        sftpChannel?.let { runCatching { it.disconnect() } }
        sshSession?.let { runCatching { it.disconnect() } }
        ftpClient?.let { client ->
            if (client.isConnected) {
                runCatching { client.logout() }
                runCatching { client.disconnect() }
            }
        }
        sftpChannel = null
        sshSession = null
        ftpClient = null
        activeServer = null
    }

    companion object {
        /** "/" plus the non-empty segments of [path]: "a//b/" gives "/a/b", "" gives "/". */
        fun normalizeRemotePath(path: String): String =
            "/" + path.trim().split('/').filter { it.isNotEmpty() }.joinToString("/")

        /**
         * "/a/b/c.txt" gives "/a/b". For "/a", the text before the last slash is empty and
         * normalizes back to "/", and "/" itself also gives "/".
         */
        fun parentRemotePath(path: String): String =
            normalizeRemotePath(normalizeRemotePath(path).substringBeforeLast('/'))

        /**
         * "/" and "x" join to "//x", which normalizes to "/x". A name that contains a slash adds
         * extra path segments.
         */
        fun joinRemotePath(dir: String, name: String): String = normalizeRemotePath("$dir/$name")
    }
}
