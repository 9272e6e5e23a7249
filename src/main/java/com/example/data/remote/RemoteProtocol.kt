/*
 * Maps a stored protocol id to its transport, display label and default port.
 */
package com.example.data.remote

/** Transport layer for remote file transfer. */
enum class RemoteProtocol(val id: String, val label: String, val defaultPort: Int) {
    FTP("FTP", "FTP", 21),
    FTPS_EXPLICIT("FTPS_EXPLICIT", "FTPS (Explicit)", 21),
    FTPS_IMPLICIT("FTPS_IMPLICIT", "FTPS (Implicit)", 990),
    SFTP("SFTP", "SFTP (SSH)", 22);

    companion object {
        /**
         * An unknown id falls back to plain FTP rather than throwing.
         */
        fun fromId(id: String): RemoteProtocol =
            entries.firstOrNull { it.id == id } ?: FTP
    }
}
