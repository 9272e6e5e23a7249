/*
 * Suspending callback that closes the given DrawerState; the caller's coroutine resumes only after
 * the drawer has finished closing.
 */
package com.example

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

private class CloseDrawerFromLauncherAction(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
