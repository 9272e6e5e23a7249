/*
 * Immutable image preview state, where loading is derived from having neither an image nor an
 * error.
 */
package com.example.ui.viewmodel

import androidx.compose.ui.graphics.ImageBitmap

data class ImagePreviewState(
    val title: String,
    val image: ImageBitmap? = null,
    val originalWidth: Int = 0,
    val originalHeight: Int = 0,
    val error: String? = null
) {
    val isLoading: Boolean get() = image == null && error == null
}
