/*
 * Suspends while the Material 3 drawer animates to its open state.
 */
package com.example

import androidx.compose.material3.DrawerState

/** Opens navigation drawer asynchronously. */
internal suspend fun openDrawerFromMenu(drawerState: DrawerState) {
    drawerState.open()
}
