/*
 * Suspending callback that closes the given DrawerState, returning only once its close animation
 * has finished.
 */
package com.example

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

private class CloseDrawerAction(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { drawerState.close() }
}
