/*
 * Edits one server profile in a bottom sheet: name, protocol, host, port, user, password, initial
 * path and passive mode. Choosing a protocol moves the port to that protocol's default while the
 * port still holds the previous protocol's default. Test connection runs the caller's check and
 * shows its result under the buttons; Save and Save & Connect hand the profile to the caller and
 * close the sheet.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.data.local.FtpServerEntity
import com.example.data.remote.RemoteProtocol
import kotlinx.coroutines.launch

/**
 * A null existing profile gives an empty form for a new server; otherwise the form starts from
 * the profile and the saved entity keeps its id and last-connected time, so saving updates it in
 * place. The form is valid once host is filled in and port is a number from 1 to 65535; a blank
 * name is saved as the host.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun FtpServerEditorSheet(
    existing: FtpServerEntity?,
    onTestConnection: suspend (FtpServerEntity) -> Result<String>,
    onSave: (server: FtpServerEntity, connect: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet straight at full height, so the whole form
    // shows at once instead of a half-height peek.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Each field is remembered once, seeded from existing, so a later change to existing while the
    // sheet stays open does not reset what the user typed. A new server starts with empty text,
    // FTP, "/" as the path and passive mode on.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    // The profile stores the protocol as its id string, which fromId maps back to an entry; a new
    // server starts from FTP's id.
    var protocol by remember { mutableStateOf(RemoteProtocol.fromId(existing?.protocol ?: RemoteProtocol.FTP.id)) }
    var host by remember { mutableStateOf(existing?.host ?: "") }
    // The port is held as text so the field can be empty or half typed. It starts at the saved
    // port, or for a new server at the default of the protocol chosen on the line above, which is
    // why protocol is declared first.
    var port by remember { mutableStateOf((existing?.port ?: protocol.defaultPort).toString()) }
    var username by remember { mutableStateOf(existing?.username ?: "") }
    var password by remember { mutableStateOf(existing?.password ?: "") }
    var initialPath by remember { mutableStateOf(existing?.initialPath ?: "/") }
    var passiveMode by remember { mutableStateOf(existing?.passiveMode ?: true) }
    // While true, the test button is disabled and the spinner shows, so a second test cannot start
    // over a running one.
    var isTesting by remember { mutableStateOf(false) }
    // The last test's outcome; null until a test has finished.
    var testResult by remember { mutableStateOf<Result<String>?>(null) }

    // This is parsed again on each recomposition. "", "0" and "70000" give null and "21" gives 21;
    // toIntOrNull also gives null for digit strings too long for an Int, such as "99999999999".
    val portNumber = port.toIntOrNull()?.takeIf { it in 1..65535 }
    // The same check enables Test Connection, Save and Save & Connect.
    val isValid = host.isNotBlank() && portNumber != null

    // The entity is built anew at each click, so it reads the fields as they are then. A new
    // profile gets id 0. A blank name falls back to the trimmed host: name "  " with host " myhost
    // " saves both as "myhost". A blank path becomes "/". The password is passed as typed,
    // untrimmed. The port falls back to the protocol default only when portNumber is null, which
    // the disabled buttons otherwise rule out.
    fun buildServer() = FtpServerEntity(
        id = existing?.id ?: 0,
        name = name.trim().ifEmpty { host.trim() },
        protocol = protocol.id,
        host = host.trim(),
        port = portNumber ?: protocol.defaultPort,
        username = username.trim(),
        password = password,
        initialPath = initialPath.trim().ifEmpty { "/" },
        passiveMode = passiveMode,
        lastConnectedAt = existing?.lastConnectedAt ?: 0L
    )

    // Swiping the sheet away or tapping the scrim calls onDismiss without calling onSave.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // verticalScroll keeps the lower buttons reachable when the keyboard or a short screen
        // leaves too little height. The navigation bar padding sits inside the scroll, so the last
        // row can scroll clear of the bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                if (existing == null) "Add Server" else "Edit Server",
                style = MaterialTheme.typography.titleLarge
            )
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("server_name_field")
            )
            // One chip per protocol; the port follows the protocol only while it still holds the
            // old protocol's default, so a custom port is kept.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The port test reads protocol before it is reassigned; swapping the two lines in
                // onClick would compare against the new protocol's default. If the port text
                // equals the old protocol's default, it becomes the new one's default; a custom
                // "2222" stays. Tapping the chip that is already selected changes nothing.
                RemoteProtocol.entries.forEach { option ->
                    FilterChip(
                        selected = option == protocol,
                        onClick = {
                            if (port == protocol.defaultPort.toString()) port = option.defaultPort.toString()
                            protocol = option
                        },
                        label = { Text(option.label, style = MaterialTheme.typography.labelSmall) },
                        modifier = Modifier.testTag("server_protocol_${option.id}")
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // KeyboardType.Uri asks for a keyboard suited to host names; the text itself is
                // only trimmed when the profile is built.
                OutlinedTextField(
                    value = host,
                    onValueChange = { host = it },
                    label = { Text("Host") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.weight(1f).testTag("server_host_field")
                )
                // Every non-digit character, pasted ones included, is dropped, so the text holds
                // only digits or is empty. isError flags an empty field, 0 and anything above
                // 65535.
                OutlinedTextField(
                    value = port,
                    onValueChange = { port = it.filter { c -> c.isDigit() } },
                    label = { Text("Port") },
                    singleLine = true,
                    isError = portNumber == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(0.45f).testTag("server_port_field")
                )
            }
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text("Username") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("server_username_field")
            )
            // The transformation only masks what is drawn; the state keeps the plain text.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth().testTag("server_password_field")
            )
            // A blank path is not an error here; buildServer saves it as "/".
            OutlinedTextField(
                value = initialPath,
                onValueChange = { initialPath = it },
                label = { Text("Initial path") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("server_path_field")
            )
            // Tapping anywhere on the row flips passiveMode, just as the switch does, so both
            // controls stay in step.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { passiveMode = !passiveMode },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Passive mode", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                Switch(
                    checked = passiveMode,
                    onCheckedChange = { passiveMode = it },
                    modifier = Modifier.testTag("server_passive_switch")
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The test runs in this sheet's scope, so closing the sheet abandons it.
                OutlinedButton(
                    onClick = {
                        isTesting = true
                        testResult = null
                        scope.launch {
                            // The profile is built from the fields as they stand when the
                            // coroutine runs, so edits made during the test are not part of it.
                            testResult = onTestConnection(buildServer())
                            // This is cleared only after the result is stored, so the button comes
                            // back together with the message.
                            isTesting = false
                        }
                    },
                    enabled = isValid && !isTesting,
                    modifier = Modifier.testTag("server_test_button")
                ) {
                    Text("Test Connection")
                }
                if (isTesting) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            }
            // On success the returned string is shown as it is. On failure it reads "Failed: "
            // plus the exception's message, or its simple class name when the message is null,
            // such as "Failed: SocketTimeoutException". The colour follows isSuccess.
            testResult?.let { result ->
                Text(
                    result.fold(onSuccess = { it }, onFailure = { "Failed: ${it.message ?: it.javaClass.simpleName}" }),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (result.isSuccess) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("server_test_result")
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
            ) {
                // Cancel only dismisses; onSave is not called.
                TextButton(onClick = onDismiss, modifier = Modifier.testTag("server_cancel_button")) {
                    Text("Cancel")
                }
                // Save passes connect = false. onSave runs before onDismiss, so the caller has the
                // profile before the sheet closes.
                TextButton(
                    onClick = {
                        onSave(buildServer(), false)
                        onDismiss()
                    },
                    enabled = isValid,
                    modifier = Modifier.testTag("server_save_button")
                ) {
                    Text("Save")
                }
                // This matches Save but passes connect = true; what connecting does is left to the
                // caller.
                Button(
                    onClick = {
                        onSave(buildServer(), true)
                        onDismiss()
                    },
                    enabled = isValid,
                    modifier = Modifier.testTag("server_save_connect_button")
                ) {
                    Text("Save & Connect")
                }
            }
        }
    }
}
