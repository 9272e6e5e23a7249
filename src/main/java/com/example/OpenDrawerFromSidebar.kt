/*
 * Suspends while the Material 3 drawer animates open from its current state.
 */
package com.example

import androidx.compose.material3.DrawerState

/** Opens navigation drawer asynchronously. */
internal suspend fun openDrawerFromSidebar(drawerState: DrawerState) {
    drawerState.open()
}
