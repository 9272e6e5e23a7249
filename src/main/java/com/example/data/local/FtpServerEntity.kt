/*
 * Room row for one saved server connection; an id of 0 lets Room assign the key on insert, and
 * lastConnectedAt starts at 0.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ftp_servers")
data class FtpServerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val protocol: String,
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val initialPath: String = "/",
    val passiveMode: Boolean = true,
    val lastConnectedAt: Long = 0L
)
