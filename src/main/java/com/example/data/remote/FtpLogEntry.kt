/*
 * One log message with a level, timestamped at creation in epoch milliseconds by default.
 */
package com.example.data.remote

data class FtpLogEntry(
    val timestamp: Long = System.currentTimeMillis(),
    val level: LogLevel,
    val message: String
)
