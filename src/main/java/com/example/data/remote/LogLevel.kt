/*
 * Kinds of log entry; declaration order also sets each constant's ordinal.
 */
package com.example.data.remote

enum class LogLevel {
    INFO, COMMAND, RESPONSE, SUCCESS, ERROR
}
