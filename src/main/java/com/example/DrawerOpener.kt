/*
 * A suspending callback that opens a Compose drawer. It ignores the scope argument and returns
 * once the open animation finishes.
 */
package com.example

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

/**
 * Opens the provided drawer from a coroutine scope.
 *
 * @property drawerState The drawer that should be opened.
 */
class DrawerOpener(
    private val drawerState: DrawerState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.open()
    }
}
