/*
 * Shows a decoded image full screen on black: the picture fitted to the window, its name and
 * original size along the top, and the white close icon. While the image is still loading a
 * spinner stands in for it, and a decoding failure shows its message instead.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.viewmodel.ImagePreviewState

/**
 * The dialog fills the window rather than the platform's default dialog width; back, a tap
 * outside and the close icon all call onDismiss.
 */
@Composable
fun ImagePreviewDialog(
    preview: ImagePreviewState,
    onDismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .systemBarsPadding()
                .testTag("image_preview")
        ) {
            val image = preview.image
            when {
                image != null -> Image(
                    bitmap = image,
                    contentDescription = preview.title,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize().padding(top = 56.dp)
                )
                preview.error != null -> Text(
                    preview.error,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp)
                )
                else -> CircularProgressIndicator(color = Color.White, modifier = Modifier.align(Alignment.Center))
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        preview.title,
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The original size is known only once the image is decoded.
                    if (image != null) {
                        Text(
                            "${preview.originalWidth} × ${preview.originalHeight}",
                            color = Color.White.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                IconButton(onClick = onDismiss, modifier = Modifier.testTag("image_preview_close_button"), content = closeImageIcon)
            }
        }
    }
}
