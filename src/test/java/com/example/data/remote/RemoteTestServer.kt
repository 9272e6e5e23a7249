/*
 * A real server on 127.0.0.1 with a free port for the remote tests: Apache FtpServer for FTP and
 * FTPS (explicit or implicit, with a self-signed certificate made by the JDK's keytool), or
 * Apache MINA SSHD with the SFTP subsystem. Either serves the folder root to one user.
 */
package com.example.data.remote

import com.example.data.local.FtpServerEntity
import java.io.Closeable
import java.io.File
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.ssl.SslConfigurationFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.apache.sshd.common.NamedFactory
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.common.kex.BuiltinDHFactories
import org.apache.sshd.server.ServerBuilder
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory

/**
 * Holds the served root folder, the port the server actually bound, and the action that stops the
 * server. The constructor is private, so instances come only from start, which supplies the stop
 * action for the server kind it launched.
 */
class RemoteTestServer private constructor(
    val root: File,
    val port: Int,
    private val stop: () -> Unit,
) : Closeable {
    fun profile(protocol: RemoteProtocol) = FtpServerEntity(
        id = 1, name = "Local ${protocol.label}", protocol = protocol.id,
        host = "127.0.0.1", port = port, username = USER, password = PASSWORD,
    )

    /**
     * Runs the stop action, so wrapping start's result in use { } shuts the server down when the
     * block ends.
     */
    override fun close() = stop()

    companion object {
        const val USER = "tester"
        const val PASSWORD = "secret"

        /** Starts a server for [protocol], keeping its files, keys and certificate under [dir]. */
        fun start(protocol: RemoteProtocol, dir: File): RemoteTestServer {
            // The root folder is created before either server starts, and both server kinds serve
            // it to the one user.
            val root = File(dir, "root").apply { mkdirs() }
            // Only SFTP goes to SSHD; plain FTP and both FTPS variants are handled by startFtp.
            return if (protocol == RemoteProtocol.SFTP) startSftp(root, dir) else startFtp(protocol, root, dir)
        }

        private fun startSftp(root: File, dir: File): RemoteTestServer {
            val sshd = SshServer.setUpDefaultServer().apply {
                host = "127.0.0.1"
                // Port 0 lets the OS pick a free port, and the real port is read from sshd.port
                // only after start().
                port = 0
                // The host key file is kept under dir rather than inside the served root.
                keyPairProvider = SimpleGeneratorHostKeyProvider(File(dir, "hostkey").toPath())
                // Only the exact USER and PASSWORD pair is accepted.
                setPasswordAuthenticator { user, password, _ -> user == USER && password == PASSWORD }
                subsystemFactories = listOf(SftpSubsystemFactory())
                // Every session is rooted at root, so the remote path "/" is that folder.
                fileSystemFactory = VirtualFileSystemFactory(root.toPath())
                // Once Robolectric has added its security providers to this JVM, the server's
                // curve25519 key exchange mixes providers and fails; ECDH P-256 does not.
                keyExchangeFactories = NamedFactory.setUpTransformedFactories(
                    false, listOf(BuiltinDHFactories.ecdhp256), ServerBuilder.DH2KEX,
                )
            }
            sshd.start()
            // stop(true) stops the server immediately rather than waiting for sessions to close.
            return RemoteTestServer(root, sshd.port) { sshd.stop(true) }
        }

        private fun startFtp(protocol: RemoteProtocol, root: File, dir: File): RemoteTestServer {
            val listener = ListenerFactory().apply {
                serverAddress = "127.0.0.1"
                // Port 0 here too, so listener.port is meaningful only after server.start().
                port = 0
                // Both FTPS variants get the self-signed keystore; plain FTP gets no TLS setup.
                if (protocol != RemoteProtocol.FTP) {
                    sslConfiguration = SslConfigurationFactory().apply {
                        keystoreFile = selfSignedKeystore(dir)
                        keystorePassword = PASSWORD
                    }.createSslConfiguration()
                    // Implicit FTPS starts TLS as soon as a client connects, while explicit FTPS
                    // begins in plain text and upgrades.
                    setImplicitSsl(protocol == RemoteProtocol.FTPS_IMPLICIT)
                }
            }.createListener()
            val factory = FtpServerFactory()
            factory.addListener("default", listener)
            // The single user is saved with root as its home folder. WritePermission lets clients
            // upload into that folder, which the save-back test needs.
            factory.userManager = PropertiesUserManagerFactory().createUserManager().apply {
                save(BaseUser().apply {
                    name = USER
                    password = PASSWORD
                    homeDirectory = root.absolutePath
                    authorities = listOf(WritePermission())
                })
            }
            val server = factory.createServer()
            server.start()
            return RemoteTestServer(root, listener.port) { server.stop() }
        }

        // Runs the JDK's keytool from java.home to make a 2048-bit RSA key pair with CN=localhost,
        // valid for two days. It is stored in a PKCS12 file whose store and key passwords both
        // equal PASSWORD, matching keystorePassword.
        private fun selfSignedKeystore(dir: File): File {
            val keystore = File(dir, "server.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            // The output is read to the end before waitFor, so the child cannot stall on a full
            // pipe.
            val output = process.inputStream.bufferedReader().readText()
            // A nonzero exit code fails with keytool's own output.
            check(process.waitFor() == 0) { "keytool failed: $output" }
            return keystore
        }
    }
}
