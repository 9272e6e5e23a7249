/*
 * Suspends while a snackbar with a fixed message is shown; the SnackbarResult returned when it is
 * dismissed is ignored.
 */
package com.example

import androidx.compose.material3.SnackbarHostState

/** Shows a hint that an FTP connection is needed before uploading. */
internal suspend fun showFtpUploadHint(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Connect to an FTP server first to upload")
}
