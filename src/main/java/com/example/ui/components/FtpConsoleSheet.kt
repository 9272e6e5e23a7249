/*
 * Shows the FTP protocol log in a bottom sheet: one monospace line per entry with its time, and a
 * colour by level, newest at the bottom. Clear empties the log through the caller; the list
 * follows new entries as they arrive.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.remote.FtpLogEntry
import com.example.data.remote.LogLevel
import com.example.ui.theme.LocalSyntaxPalette
import com.example.ui.theme.jetBrainsMonoFontFamily
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Commands take the keyword colour and responses the string colour of the syntax palette, so the
 * log reads like highlighted code; successes and errors use the theme's primary and error colours.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FtpConsoleSheet(
    logs: List<FtpLogEntry>,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val listState = rememberLazyListState()
    val palette = LocalSyntaxPalette.current
    val timeFormat = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }
    // Keyed on the count, so each new entry scrolls the list to the bottom.
    LaunchedEffect(logs.size) {
        if (logs.isNotEmpty()) listState.scrollToItem(logs.lastIndex)
    }
    // The sheet's content stops above the navigation bar, so the last lines stay readable.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, modifier = Modifier.navigationBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("FTP Console", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = onClear, enabled = logs.isNotEmpty(), modifier = Modifier.testTag("ftp_console_clear_button")) {
                Text("Clear")
            }
        }
        if (logs.isEmpty()) {
            Text(
                "No FTP activity yet",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp).testTag("ftp_console_empty")
            )
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp).testTag("ftp_console_log"),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                items(logs.size) { index ->
                    val entry = logs[index]
                    val color: Color = when (entry.level) {
                        LogLevel.INFO -> MaterialTheme.colorScheme.onSurfaceVariant
                        LogLevel.COMMAND -> palette.keyword
                        LogLevel.RESPONSE -> palette.string
                        LogLevel.SUCCESS -> MaterialTheme.colorScheme.primary
                        LogLevel.ERROR -> MaterialTheme.colorScheme.error
                    }
                    Row(Modifier.padding(horizontal = 20.dp, vertical = 2.dp)) {
                        Text(
                            timeFormat.format(Date(entry.timestamp)),
                            style = MaterialTheme.typography.labelSmall,
                            fontFamily = jetBrainsMonoFontFamily,
                            color = MaterialTheme.colorScheme.outline
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            entry.message,
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = jetBrainsMonoFontFamily,
                            color = color
                        )
                    }
                }
            }
        }
    }
}
