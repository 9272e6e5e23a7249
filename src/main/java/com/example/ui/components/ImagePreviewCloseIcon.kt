/*
 * Provides a reusable composable that draws a white filled close icon, labelled "Close image" for
 * accessibility services.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * As a top-level value, this lambda is created once and shared by every caller.
 */
internal val closeImageIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Close image",
        tint = Color.White
    )
}
