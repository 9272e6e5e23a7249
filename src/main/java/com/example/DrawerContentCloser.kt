/*
 * A suspending callback that closes a Compose drawer, just as DrawerCloser does. It ignores the
 * scope argument and waits for the close animation.
 */
package com.example

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

/**
 * Closes the provided drawer from a coroutine scope.
 *
 * @property drawerState The drawer that should be closed.
 */
class DrawerContentCloser(
    private val drawerState: DrawerState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
