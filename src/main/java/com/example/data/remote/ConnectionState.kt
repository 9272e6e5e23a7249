/*
 * Represents a remote connection as exactly one of four states, so a when over it can be
 * exhaustive.
 */
package com.example.data.remote

import com.example.data.local.FtpServerEntity

sealed interface ConnectionState {
    data object Disconnected : ConnectionState
    data class Connecting(val serverName: String, val host: String) : ConnectionState
    /**
     * Pairs the stored server with the remote path currently in use.
     */
    data class Connected(val server: FtpServerEntity, val currentPath: String) : ConnectionState
    data class Error(val serverName: String, val message: String) : ConnectionState
}
