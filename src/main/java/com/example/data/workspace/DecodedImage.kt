package com.example.data.workspace

import android.graphics.Bitmap

// A decoded bitmap together with the source image's original dimensions.
data class DecodedImage(val bitmap: Bitmap, val originalWidth: Int, val originalHeight: Int)
