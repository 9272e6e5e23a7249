/*
 * Draws the editor's top app bar. It shows the active document's title and a location subtitle,
 * plus a drawer toggle with a connection dot, the language, find and save controls, a
 * command-palette button, a theme dropdown and an overflow menu. Every action goes out through
 * caller-supplied callbacks; the only state held here is whether each of the two dropdowns is
 * open. What is shown depends on three inputs: whether a document summary exists, where that
 * document came from, and whether the FTP connection is currently Connected.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.BrightnessAuto
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Comment
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.FormatListNumbered
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.local.ThemeMode
import com.example.data.remote.ConnectionState
import com.example.ui.theme.AllSyntaxPalettes
import com.example.ui.theme.SyntaxPalette
import com.example.ui.viewmodel.DocumentSource
import com.example.ui.viewmodel.TopBarDocumentSummary

/**
 * Stateless apart from the two menu flags: theme mode, active palette id, save progress and
 * document summary all come from the caller, so selections only show up once the caller passes
 * back updated values. A null summary means no document is open, which hides the document-specific
 * controls and menu items.
 */
@Composable
fun EditorTopBar(
    summary: TopBarDocumentSummary?,
    connectionState: ConnectionState,
    themeMode: ThemeMode,
    activeSyntaxPaletteId: String,
    showDrawerToggle: Boolean,
    showSaveProgress: Boolean,
    onToggleDrawer: () -> Unit,
    onSaveClick: () -> Unit,
    onUploadActiveClick: () -> Unit,
    onToggleSearch: () -> Unit,
    onOpenCommandPalette: () -> Unit,
    onOpenLanguagePicker: () -> Unit,
    onSelectSyntaxPalette: (String) -> Unit,
    onSelectThemeMode: (ThemeMode) -> Unit,
    onOpenGoToLine: () -> Unit,
    onToggleComment: () -> Unit,
    onExportCopy: () -> Unit,
    onOpenFtpConsole: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenDeviceFile: () -> Unit,
) {
    // Open flag for the overflow menu; the caller cannot see it, and only this composable's own
    // clicks and dismissals change it.
    var showMoreMenu by remember { mutableStateOf(false) }
    // Open flag for the theme dropdown; it can be set from the palette button or from the overflow
    // menu's Themes item, so both paths share this one state.
    var showThemeMenu by remember { mutableStateOf(false) }
    // Cached as a Boolean for the dot and subtitle colour; the subtitle branch still tests the
    // type directly because a local Boolean does not smart-cast connectionState to reach server.
    val isConnected = connectionState is ConnectionState.Connected

    Surface(
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        // statusBarsPadding moves the content below the status bar, while the Surface colour still
        // fills the area behind it.
        Column(modifier = Modifier.fillMaxWidth().statusBarsPadding()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With the toggle hidden, an 8dp spacer stands in for it so the title does not
                // touch the edge, and the connection dot is not drawn at all.
                if (showDrawerToggle) {
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(
                            onClick = onToggleDrawer,
                            modifier = Modifier.testTag("drawer_toggle_button")
                        ) {
                            Icon(Icons.Rounded.Menu, contentDescription = stringResource(R.string.drawer_open))
                        }
                        // The dot is an 8dp secondary-coloured circle overlaid on the button's
                        // top-end corner, inset 10dp, and is drawn only while connectionState is
                        // Connected.
                        if (isConnected) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(10.dp)
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.secondary)
                            )
                        }
                    }
                } else {
                    Spacer(Modifier.width(8.dp))
                }

                // weight(1f) lets the title block take whatever width the fixed-size buttons
                // leave, so long titles and subtitles are cut to one line with an ellipsis rather
                // than pushing buttons off-screen.
                Column(modifier = Modifier.weight(1f).padding(horizontal = 4.dp)) {
                    Text(
                        text = summary?.title ?: stringResource(R.string.app_name),
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Branches are checked in order, so the null-summary cases come before any
                    // access to summary's fields. Example: no document and connected to a server
                    // named "prod" gives "Connected • prod"; a REMOTE document with no server name
                    // and remotePath "/www/index.html" gives "FTP • Remote:/www/index.html".
                    val subtitle = when {
                        summary == null && connectionState is ConnectionState.Connected -> "Connected • ${connectionState.server.name}"
                        summary == null -> "Workspace & FTP Client"
                        // A REMOTE source shows the server name, or "Remote" when that name is
                        // null, joined with a colon to remotePath.
                        summary.source == DocumentSource.REMOTE -> "FTP • ${summary.remoteServerName ?: "Remote"}:${summary.remotePath}"
                        summary.source == DocumentSource.SAF -> "Device File"
                        else -> "Local Workspace"
                    }
                    // Secondary colour marks connection-related subtitles: it is used only while
                    // connected and when either no document is open or the open one is REMOTE; a
                    // SAF or local subtitle stays onSurfaceVariant even while connected.
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (isConnected && (summary == null || summary.source == DocumentSource.REMOTE)) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // The language chip, find and save controls exist only while a document is open,
                // so the row gets shorter when summary is null.
                if (summary != null) {
                    // Syntax Language Chip Badge
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = summary.language.accentColor.copy(alpha = 0.14f),
                        modifier = Modifier
                            .minimumInteractiveComponentSize()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onOpenLanguagePicker() }
                            .testTag("language_badge_button")
                    ) {
                        // The chip text uses the language's accent colour at full strength over a
                        // 14% alpha tint of the same colour, so each language gets its own colour.
                        Text(
                            text = summary.language.shortBadge,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = summary.language.accentColor,
                            fontWeight = FontWeight.SemiBold
                        )
                    }

                    // CODE SEARCH / FIND ICON
                    IconButton(
                        onClick = onToggleSearch,
                        modifier = Modifier.testTag("search_button")
                    ) {
                        // The search button only invokes onToggleSearch; whether that opens or
                        // closes find is left to the caller.
                        Icon(Icons.Rounded.Search, contentDescription = stringResource(R.string.action_find))
                    }

                    // SAVE AND UPLOAD BUTTON
                    IconButton(
                        onClick = onSaveClick,
                        modifier = Modifier.testTag("save_button"),
                        enabled = !showSaveProgress
                    ) {
                        // While a save runs, the button is disabled and shows an 18dp spinner
                        // instead of an icon, so repeated taps cannot start another save until the
                        // caller clears showSaveProgress.
                        if (showSaveProgress) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            // REMOTE documents always show the upload icon, tinted secondary when
                            // dirty and muted when clean, because saving them pushes to the
                            // server.
                            if (summary.source == DocumentSource.REMOTE) {
                                Icon(
                                    Icons.Outlined.CloudUpload,
                                    contentDescription = stringResource(R.string.action_save_push),
                                    tint = if (summary.isDirty) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            } else {
                                // For SAF and local documents, a dirty file shows a primary-tinted
                                // save icon and a clean one shows a dimmed check at 70% alpha;
                                // both use the same content description.
                                if (summary.isDirty) {
                                    Icon(Icons.Outlined.Save, contentDescription = stringResource(R.string.action_save), tint = MaterialTheme.colorScheme.primary)
                                } else {
                                    Icon(Icons.Rounded.Check, contentDescription = stringResource(R.string.action_save), tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f))
                                }
                            }
                        }
                    }
                }

                // This keyboard button and the overflow menu's quick-open item both call
                // onOpenCommandPalette.
                IconButton(
                    onClick = onOpenCommandPalette,
                    modifier = Modifier.testTag("command_palette_button")
                ) {
                    Icon(Icons.Rounded.Keyboard, contentDescription = stringResource(R.string.settings_shortcuts))
                }

                // Theme menu: theme mode switcher and syntax palettes
                Box(contentAlignment = Alignment.TopStart) {
                    // The Box wraps the button and its DropdownMenu together so the menu anchors
                    // to this button's position when it opens.
                    IconButton(onClick = { showThemeMenu = true }, modifier = Modifier.testTag("theme_menu_button")) {
                        Icon(Icons.Outlined.Palette, contentDescription = stringResource(R.string.action_themes))
                    }
                    DropdownMenu(
                        expanded = showThemeMenu,
                        onDismissRequest = { showThemeMenu = false },
                        modifier = Modifier.widthIn(min = 272.dp)
                    ) {
                        // The header and mode chips go in a padded Column rather than menu items,
                        // so choosing a mode does not run any code that closes the menu.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                text = stringResource(R.string.action_themes),
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // One chip per ThemeMode entry, each given equal width through
                                // weight(1f), so adding an entry squeezes every chip narrower.
                                ThemeMode.entries.forEach { mode ->
                                    val selected = mode == themeMode
                                    // This when is used as an expression over the enum, so it must
                                    // stay exhaustive; adding a ThemeMode entry will not compile
                                    // until an icon is mapped here.
                                    val modeIcon = when (mode) {
                                        ThemeMode.SYSTEM -> Icons.Outlined.BrightnessAuto
                                        ThemeMode.LIGHT -> Icons.Outlined.LightMode
                                        ThemeMode.DARK -> Icons.Outlined.DarkMode
                                    }
                                    // Clicking a chip only calls onSelectThemeMode; the menu stays
                                    // open, and the highlight moves once the caller passes the new
                                    // themeMode back in.
                                    Surface(
                                        modifier = Modifier
                                            .weight(1f)
                                            .clip(RoundedCornerShape(10.dp))
                                            .clickable { onSelectThemeMode(mode) }
                                            .testTag("theme_mode_${mode.id}"),
                                        shape = RoundedCornerShape(10.dp),
                                        color = if (selected) {
                                            // Selected chips use primaryContainer and their icon
                                            // and label switch to onPrimaryContainer, so the
                                            // background and foreground colours are changed
                                            // together.
                                            MaterialTheme.colorScheme.primaryContainer
                                        } else {
                                            // Unselected chips sit on surfaceContainerHigh with
                                            // onSurfaceVariant icons and onSurface labels.
                                            MaterialTheme.colorScheme.surfaceContainerHigh
                                        }
                                    ) {
                                        Row(
                                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.Center
                                        ) {
                                            // The icon has no content description because the
                                            // label next to it names the mode.
                                            Icon(
                                                modeIcon,
                                                contentDescription = null,
                                                modifier = Modifier.size(14.dp),
                                                tint = if (selected) {
                                                    MaterialTheme.colorScheme.onPrimaryContainer
                                                } else {
                                                    MaterialTheme.colorScheme.onSurfaceVariant
                                                }
                                            )
                                            Spacer(Modifier.width(4.dp))
                                            // The label comes from mode.label rather than a string
                                            // resource, and selected chips also get SemiBold
                                            // weight.
                                            Text(
                                                text = mode.label,
                                                style = MaterialTheme.typography.labelMedium,
                                                color = if (selected) {
                                                    MaterialTheme.colorScheme.onPrimaryContainer
                                                } else {
                                                    MaterialTheme.colorScheme.onSurface
                                                },
                                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        // This divider separates the theme-mode chips from the syntax palette
                        // list.
                        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                        // Lists every palette in AllSyntaxPalettes; the one whose id equals
                        // activeSyntaxPaletteId is marked with bold text, a primary border and a
                        // trailing check.
                        AllSyntaxPalettes.forEach { palette ->
                            val isSelected = palette.id == activeSyntaxPaletteId
                            // Choosing a palette reports its id and then closes the menu, unlike
                            // the mode chips above; the test tag includes the palette id, so tags
                            // stay distinct only while ids are distinct.
                            DropdownMenuItem(
                                text = {
                                    Column {
                                        Text(
                                            text = palette.displayName,
                                            style = MaterialTheme.typography.bodyMedium,
                                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                                        )
                                        // The secondary line depends only on palette.isDark, not
                                        // on the current ThemeMode, so a dark palette can be
                                        // listed under light mode.
                                        Text(
                                            text = if (palette.isDark) "Dark syntax" else "Light syntax",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                },
                                onClick = {
                                    onSelectSyntaxPalette(palette.id)
                                    showThemeMenu = false
                                },
                                modifier = Modifier.testTag("theme_option_${palette.id}"),
                                leadingIcon = { PalettePreviewTile(palette, isSelected) },
                                trailingIcon = if (isSelected) {
                                    {
                                        // The trailing slot gets a lambda only for the selected
                                        // palette; otherwise null is passed and the item draws no
                                        // trailing icon.
                                        Icon(
                                            Icons.Rounded.Check,
                                            contentDescription = null,
                                            tint = MaterialTheme.colorScheme.primary,
                                            modifier = Modifier.size(16.dp)
                                        )
                                    }
                                } else {
                                    null
                                }
                            )
                        }
                        // Divider before the settings shortcut that closes the theme menu.
                        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                        // The menu is closed before onOpenSettings runs, so the dropdown is not
                        // left open over the screen the callback opens; the mode chips, by
                        // contrast, leave the menu open.
                        DropdownMenuItem(
                            text = { Text("Theme settings") },
                            leadingIcon = { Icon(Icons.Outlined.Tune, contentDescription = null, modifier = Modifier.size(16.dp)) },
                            onClick = {
                                showThemeMenu = false
                                onOpenSettings()
                            }
                        )
                    }
                }

                // Same anchoring pattern as the theme menu: button and DropdownMenu share a Box so
                // the overflow menu opens at the button.
                Box(contentAlignment = Alignment.TopStart) {
                    // The button only opens the menu; every item below closes it itself before
                    // calling its callback, and dismissal also closes it.
                    IconButton(onClick = { showMoreMenu = true }, modifier = Modifier.testTag("more_menu_button")) {
                        Icon(Icons.Outlined.MoreVert, contentDescription = stringResource(R.string.action_more))
                    }
                    DropdownMenu(
                        expanded = showMoreMenu,
                        onDismissRequest = { showMoreMenu = false }
                    ) {
                        // Document actions are shown only when a document is open, followed by a
                        // divider; the global items after that are always present.
                        if (summary != null) {
                            // Upload is offered for any open document whatever its source,
                            // separate from the save button's REMOTE-only upload icon.
                            DropdownMenuItem(
                                text = { Text("Upload to FTP") },
                                leadingIcon = { Icon(Icons.Outlined.CloudUpload, contentDescription = null) },
                                onClick = {
                                    showMoreMenu = false
                                    onUploadActiveClick()
                                }
                            )
                            // The menu closes first, then onToggleComment runs; the comment action
                            // is left to the caller.
                            DropdownMenuItem(
                                text = { Text("Toggle Comment") },
                                leadingIcon = { Icon(Icons.Outlined.Comment, contentDescription = null) },
                                onClick = {
                                    showMoreMenu = false
                                    onToggleComment()
                                }
                            )
                            // Closes the overflow menu, then asks the caller to open its
                            // go-to-line input.
                            DropdownMenuItem(
                                text = { Text("Go to Line") },
                                leadingIcon = { Icon(Icons.Outlined.FormatListNumbered, contentDescription = null) },
                                onClick = {
                                    showMoreMenu = false
                                    onOpenGoToLine()
                                }
                            )
                            // Closes the overflow menu, then calls onExportCopy.
                            DropdownMenuItem(
                                text = { Text("Export Copy") },
                                leadingIcon = { Icon(Icons.Outlined.Share, contentDescription = null) },
                                onClick = {
                                    showMoreMenu = false
                                    onExportCopy()
                                }
                            )
                            // Drawn only inside the summary branch, so an empty document section
                            // leaves no stray divider at the top of the menu.
                            HorizontalDivider()
                        }
                        // Quick open calls the same onOpenCommandPalette callback as the keyboard
                        // button.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.action_quick_open)) },
                            leadingIcon = { Icon(Icons.Outlined.Bolt, contentDescription = null) },
                            onClick = {
                                showMoreMenu = false
                                onOpenCommandPalette()
                            }
                        )
                        // Closes the menu and calls onOpenDeviceFile.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.action_open_external)) },
                            leadingIcon = { Icon(Icons.Outlined.FolderOpen, contentDescription = null) },
                            onClick = {
                                showMoreMenu = false
                                onOpenDeviceFile()
                            }
                        )
                        // Switches menus without a callback: it clears the overflow flag and sets
                        // the theme flag, so the theme dropdown opens anchored at the palette
                        // button, not here.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.action_themes)) },
                            leadingIcon = { Icon(Icons.Outlined.Palette, contentDescription = null) },
                            onClick = {
                                showMoreMenu = false
                                showThemeMenu = true
                            }
                        )
                        // Closes the menu, then calls onOpenFtpConsole; it is shown whatever the
                        // connection state.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.action_ftp_console)) },
                            leadingIcon = { Icon(Icons.Outlined.Terminal, contentDescription = null) },
                            onClick = {
                                showMoreMenu = false
                                onOpenFtpConsole()
                            }
                        )
                        // Same settings callback the theme menu's Theme settings item uses.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.action_settings)) },
                            leadingIcon = { Icon(Icons.Outlined.Settings, contentDescription = null) },
                            onClick = {
                                showMoreMenu = false
                                onOpenSettings()
                            }
                        )
                    }
                }
            }
            // A full-width outlineVariant divider under the row, inside the Surface, separates the
            // bar from the editor below.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}

/**
 * Palette preview: editor background with keyword, function and string dots, with a primary
 * border when the palette is the selected one.
 */
@Composable
internal fun PalettePreviewTile(palette: SyntaxPalette, isSelected: Boolean) {
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(palette.editorBackground)
            .border(
                1.dp,
                if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                RoundedCornerShape(7.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        // Three 5dp dots placed in a row 2dp apart show the
        // palette's keyword, function and string colours on its
        // editor background, as a preview before selecting.
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            Box(Modifier.size(5.dp).clip(CircleShape).background(palette.keyword))
            Box(Modifier.size(5.dp).clip(CircleShape).background(palette.function))
            Box(Modifier.size(5.dp).clip(CircleShape).background(palette.string))
        }
    }
}
