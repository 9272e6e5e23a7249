/*
 * Lists a remote folder with retry. Only on success does it store the normalized path, the entries
 * and the Connected state on the manager; a failure is logged and returned without changing that
 * state.
 */
package com.example.data.remote

internal suspend fun listRemoteDirectory(
    manager: RemoteClientManager,
    path: String,
): Result<List<RemoteEntry>> {
    val normalized = RemoteClientManager.normalizeRemotePath(path)
    val result = runCatching {
        manager.withConnectedRetry(operation = "List", retryPath = normalized) { entity ->
            val entries = manager.listDirectoryInternal(normalized)
            manager.currentRemotePath = normalized
            manager._entries.value = entries
            manager._connectionState.value = ConnectionState.Connected(entity, normalized)
            entries
        }
    }
    result.exceptionOrNull()?.let { throwable ->
        manager.log(LogLevel.ERROR, "List failed: ${throwable.message}")
    }
    return result
}
