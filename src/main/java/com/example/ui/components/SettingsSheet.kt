/*
 * Shows the editor settings in a bottom sheet: font size and tab size, the editor switches (word
 * wrap, line numbers, auto-indent, auto-complete, accessory bar), the theme mode and the syntax
 * palette, and the about card at the bottom. Every control reports its new value through the
 * caller, so a change shows here once the stored settings come back in.
 */
package com.example.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.BuildConfig
import com.example.R
import com.example.data.local.EditorSettings
import com.example.data.local.ThemeMode
import com.example.ui.theme.AllSyntaxPalettes

/**
 * isDarkTheme is the scheme in effect, shown next to the theme modes so that System tells which
 * side it resolved to. Font size steps by one between 10 and 22 sp, the range the preferences
 * keep.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(
    settings: EditorSettings,
    isDarkTheme: Boolean,
    activeSyntaxPaletteId: String,
    onFontSizeChange: (Int) -> Unit,
    onSetSyntaxPalette: (String) -> Unit,
    onTabSizeChange: (Int) -> Unit,
    onWordWrapChange: (Boolean) -> Unit,
    onShowLineNumbersChange: (Boolean) -> Unit,
    onAutoIndentChange: (Boolean) -> Unit,
    onAutoCompleteChange: (Boolean) -> Unit,
    onShowAccessoryBarChange: (Boolean) -> Unit,
    onThemeModeChange: (ThemeMode) -> Unit,
    onDismiss: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(stringResource(R.string.action_settings), style = MaterialTheme.typography.titleLarge)

            SettingsSectionTitle("Editor")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Font size", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                IconButton(
                    onClick = { onFontSizeChange(settings.fontSizeSp - 1) },
                    enabled = settings.fontSizeSp > 10,
                    modifier = Modifier.testTag("settings_font_size_down")
                ) {
                    Icon(Icons.Rounded.Remove, contentDescription = "Smaller font")
                }
                Text(
                    "${settings.fontSizeSp} sp",
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.testTag("settings_font_size_value")
                )
                IconButton(
                    onClick = { onFontSizeChange(settings.fontSizeSp + 1) },
                    enabled = settings.fontSizeSp < 22,
                    modifier = Modifier.testTag("settings_font_size_up")
                ) {
                    Icon(Icons.Rounded.Add, contentDescription = "Larger font")
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Tab size", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                listOf(2, 4, 8).forEach { size ->
                    FilterChip(
                        selected = settings.tabSize == size,
                        onClick = { onTabSizeChange(size) },
                        label = { Text("$size") },
                        modifier = Modifier.padding(start = 6.dp).testTag("settings_tab_size_$size")
                    )
                }
            }
            SettingsSwitchRow("Word wrap", settings.wordWrap, onWordWrapChange, "settings_word_wrap")
            SettingsSwitchRow("Line numbers", settings.showLineNumbers, onShowLineNumbersChange, "settings_line_numbers")
            SettingsSwitchRow("Auto-indent", settings.autoIndent, onAutoIndentChange, "settings_auto_indent")
            SettingsSwitchRow("Auto-complete", settings.autoComplete, onAutoCompleteChange, "settings_auto_complete")
            SettingsSwitchRow("Accessory bar", settings.showAccessoryBar, onShowAccessoryBarChange, "settings_accessory_bar")

            HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                SettingsSectionTitle(stringResource(R.string.action_themes), Modifier.weight(1f))
                Text(
                    if (isDarkTheme) "Dark in use" else "Light in use",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ThemeMode.entries.forEach { mode ->
                    FilterChip(
                        selected = settings.themeMode == mode,
                        onClick = { onThemeModeChange(mode) },
                        label = { Text(mode.label) },
                        modifier = Modifier.testTag("settings_theme_mode_${mode.id}")
                    )
                }
            }
            // One row per palette with the same preview tile as the top bar's theme menu; the
            // active one is marked with a check.
            AllSyntaxPalettes.forEach { palette ->
                val isSelected = palette.id == activeSyntaxPaletteId
                val onSelect = remember(onSetSyntaxPalette, palette) { PaletteSelectAction(onSetSyntaxPalette, palette) }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(onClick = onSelect)
                        .padding(vertical = 8.dp)
                        .testTag("settings_palette_${palette.id}"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PalettePreviewTile(palette, isSelected)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            palette.displayName,
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                        )
                        Text(
                            if (palette.isDark) "Dark syntax" else "Light syntax",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    if (isSelected) {
                        Icon(Icons.Rounded.Check, contentDescription = "Selected", tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
            BrambleAboutCard()
            Spacer(Modifier.size(12.dp))
        }
    }
}

@Composable
private fun SettingsSectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = modifier.padding(top = 8.dp)
    )
}

/**
 * The whole row toggles, not only the switch, and the switch carries the test tag.
 */
@Composable
private fun SettingsSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, testTag: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable { onCheckedChange(!checked) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.testTag(testTag))
    }
}

/**
 * The app name and version with two buttons that leave the app: feedback opens a mail app on a
 * new message to the feedback address, the website button opens app-site.example in a browser.
 */
@Composable
private fun BrambleAboutCard() {
    val context = LocalContext.current
    val appName = stringResource(R.string.app_name)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(appName, style = MaterialTheme.typography.titleMedium)
            Text(
                "Version ${BuildConfig.VERSION_NAME}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            OutlinedButton(
                onClick = {
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$FEEDBACK_ADDRESS"))
                        .putExtra(Intent.EXTRA_SUBJECT, "$appName ${BuildConfig.VERSION_NAME} feedback")
                    startOutsideActivity(context, intent)
                },
                modifier = Modifier.fillMaxWidth().testTag("about_feedback_button"),
                content = feedbackButtonContent
            )
            OutlinedButton(
                onClick = { startOutsideActivity(context, Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_URL))) },
                modifier = Modifier.fillMaxWidth().testTag("about_website_button"),
                content = websiteButtonContent
            )
        }
    }
}

private const val FEEDBACK_ADDRESS = "feedback@app-site.example"
private const val WEBSITE_URL = "https://app-site.example"

/**
 * A device without a mail app or browser has nothing to start, so the tap does nothing there
 * instead of crashing the editor.
 */
private fun startOutsideActivity(context: Context, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
    }
}
