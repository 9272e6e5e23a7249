/*
 * Asks for a new file's name and language, and whether to start it from the language's starter
 * template. The language follows the name's extension until one is picked from the menu; after
 * that the pick stays. Create reports all three values; the caller decides where the file goes.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.example.syntax.CodeLanguage
import com.example.syntax.LanguageRegistry

/**
 * Create stays disabled while the name is blank. The starter template box is on by default; a
 * language without a template simply gives an empty file either way.
 */
@Composable
fun NewFileDialog(
    title: String,
    onDismiss: () -> Unit,
    onCreate: (name: String, language: CodeLanguage, includeStarterTemplate: Boolean) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    // Null until the user picks a language; until then the name's extension decides.
    var pickedLanguage by remember { mutableStateOf<CodeLanguage?>(null) }
    var includeStarterTemplate by remember { mutableStateOf(true) }
    var showLanguageMenu by remember { mutableStateOf(false) }
    val language = pickedLanguage ?: LanguageRegistry.detectForFilename(name)
    val focusRequester = remember { FocusRequester() }

    // The dialog keeps AlertDialog's own 280-560 dp width instead of the platform's default
    // window width: with the platform width, a dialog holding a text field never settles under
    // Robolectric, where the UI tests run.
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
        modifier = Modifier.padding(horizontal = 24.dp),
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("File name") },
                    placeholder = { Text("main.kt") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).testTag("new_file_name_field")
                )
                // The language field opens a menu of every language the registry knows.
                Box {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(4.dp))
                            .clickable { showLanguageMenu = true }
                            .testTag("new_file_language_field"),
                        shape = RoundedCornerShape(4.dp),
                        color = Color.Transparent,
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                language.shortBadge,
                                color = language.accentColor,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(end = 10.dp)
                            )
                            Text(language.displayName, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                            Icon(Icons.Rounded.ArrowDropDown, contentDescription = "Choose language")
                        }
                    }
                    DropdownMenu(
                        expanded = showLanguageMenu,
                        onDismissRequest = { showLanguageMenu = false },
                        modifier = Modifier.heightIn(max = 320.dp)
                    ) {
                        LanguageRegistry.allLanguages.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.displayName) },
                                onClick = {
                                    pickedLanguage = option
                                    showLanguageMenu = false
                                },
                                modifier = Modifier.testTag("new_file_language_${option.id}")
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { includeStarterTemplate = !includeStarterTemplate },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = includeStarterTemplate,
                        onCheckedChange = { includeStarterTemplate = it },
                        modifier = Modifier.testTag("new_file_template_checkbox")
                    )
                    Text("Include starter template", style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The name field takes focus once the dialog's content is attached.
            LaunchedEffect(Unit) { focusRequester.requestFocus() }
        },
        confirmButton = {
            TextButton(
                onClick = { onCreate(name, language, includeStarterTemplate) },
                enabled = name.isNotBlank(),
                modifier = Modifier.testTag("new_file_create_button")
            ) {
                Text("Create")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("new_file_cancel_button")) {
                Text("Cancel")
            }
        }
    )
}
