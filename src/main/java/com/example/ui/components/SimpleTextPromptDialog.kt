/*
 * Asks for one line of text in an alert dialog: new folder names, renames and the go-to-line
 * number all use it. The field starts with initialValue selected, so typing replaces it, and the
 * confirm button stays disabled while the field is blank.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * With numericOnly set, the keyboard is numeric and anything but digits is dropped from the
 * input, so onConfirm only ever sees digits. The text is passed on as typed; trimming and
 * checking are left to the caller.
 */
@Composable
fun SimpleTextPromptDialog(
    title: String,
    label: String,
    initialValue: String = "",
    confirmText: String,
    numericOnly: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var value by remember { mutableStateOf(TextFieldValue(initialValue, TextRange(0, initialValue.length))) }
    val focusRequester = remember { FocusRequester() }
    val canConfirm = value.text.isNotBlank()
    // The dialog keeps AlertDialog's own 280-560 dp width instead of the platform's default
    // window width: with the platform width, a dialog holding a text field never settles under
    // Robolectric, where the UI tests run.
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
        modifier = Modifier.padding(horizontal = 24.dp),
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { next ->
                    value = if (numericOnly) next.copy(text = next.text.filter { it.isDigit() }) else next
                },
                label = { Text(label) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (numericOnly) KeyboardType.Number else KeyboardType.Text,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { if (canConfirm) onConfirm(value.text) }),
                modifier = Modifier.focusRequester(focusRequester).testTag("prompt_text_field")
            )
            // The field takes focus once the dialog is shown, so the keyboard opens on it; the
            // effect lives in the dialog's content, where the field is attached.
            LaunchedEffect(Unit) { focusRequester.requestFocus() }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(value.text) },
                enabled = canConfirm,
                modifier = Modifier.testTag("prompt_confirm_button")
            ) {
                Text(confirmText)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("prompt_cancel_button")) {
                Text("Cancel")
            }
        }
    )
}
