/*
 * A suspending callback that closes a Compose drawer. It ignores the scope argument and returns
 * once the close animation ends.
 */
package com.example

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

/**
 * Closes the provided drawer from a coroutine scope.
 *
 * @property drawerState The drawer that should be closed.
 */
class DrawerCloser(
    private val drawerState: DrawerState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
