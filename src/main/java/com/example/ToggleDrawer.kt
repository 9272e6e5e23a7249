/*
 * Opens the drawer only when isClosed is true; in every other state it suspends on close instead.
 */
package com.example

import androidx.compose.material3.DrawerState

/** Closes or opens the navigation drawer depending on current state. */
internal suspend fun toggleDrawer(drawerState: DrawerState) {
    if (drawerState.isClosed) drawerState.open() else drawerState.close()
}
