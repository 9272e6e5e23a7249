/*
 * Suspends while the Material 3 drawer animates to its closed state.
 */
package com.example

import androidx.compose.material3.DrawerState

/** Closes the navigation drawer asynchronously. */
internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
