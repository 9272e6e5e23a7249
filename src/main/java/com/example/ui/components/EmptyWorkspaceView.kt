/*
 * Renders the editor workspace's empty state as one vertically scrolling column, capped at 640dp
 * wide. The column holds a hero image with a title, a command palette row, quick action cards, an
 * optional recent files list and chips for a sample of languages. EmptyWorkspaceView owns no data.
 * The caller passes the connection state and the recent files, and every tap calls back through
 * one of the lambda parameters. The connection state sets the FTP card's text and decides whether
 * an upload card appears. LanguageRegistry supplies the language chips, the language count, and
 * each recent file's colour and badge. QuickActionCard gives every action card the same layout,
 * with an icon tile, two lines of text and a chevron.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CloudQueue
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.local.RecentFileEntity
import com.example.data.remote.ConnectionState
import com.example.syntax.CodeLanguage
import com.example.syntax.LanguageRegistry
import com.example.ui.theme.LocalSyntaxPalette

/**
 * Zero-state view for the editor workspace: hero, command palette shortcut,
 * quick actions, recent files and a sample of supported languages.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EmptyWorkspaceView(
    connectionState: ConnectionState,
    recentFiles: List<RecentFileEntity>,
    onNewFileClick: () -> Unit,
    onOpenDeviceClick: () -> Unit,
    onOpenFtpClick: () -> Unit,
    onUploadFilesClick: () -> Unit,
    onOpenCommandPalette: () -> Unit,
    onOpenRecentFile: (RecentFileEntity) -> Unit,
    modifier: Modifier = Modifier
) {
    // The FTP card below reads the server through the smart cast this check gives.
    val isConnected = connectionState is ConnectionState.Connected
    // Takes the first twelve languages in registry order, or all of them if there are fewer; only
    // these become chips, while the heading counts the whole registry.
    val sampleLanguages = LanguageRegistry.allLanguages.take(12)
    val palette = LocalSyntaxPalette.current
    // Light or dark comes from the syntax palette rather than from MaterialTheme, and it picks
    // which hero drawable to show.
    val isLight = !palette.isDark
    // The colour scheme and typography are read once here and reused by every child below.
    val colorScheme = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography

    // Scrolling is applied to the outer Box, so the hero, actions, recents and chips scroll
    // together as one page; the navigation bar padding keeps the last chips clear of the system
    // bar.
    Box(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopCenter
    ) {
        // widthIn caps the column before fillMaxWidth fills it, so it fills up to 640dp and the
        // Box's TopCenter alignment centres it. For example, on a 900dp wide window the column is
        // 640dp wide, leaving 130dp on each side.
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Hero — workspace illustration with title overlay.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                tonalElevation = 1.dp
            ) {
                // The hero has a fixed 184dp height, and its children are stacked in order: image,
                // then scrim, then text.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(184.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // ContentScale.Crop fills the whole 184dp band and trims the image's overflow
                    // instead of letterboxing it.
                    Image(
                        painter = painterResource(
                            id = if (isLight) R.drawable.img_workspace_hero_cozy
                                 else R.drawable.img_workspace_hero_dark_cozy
                        ),
                        contentDescription = "BrambleCode Workspace Illustration",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    // This is drawn over the image. It is a top-to-bottom gradient of the
                    // background colour from 8% to 92% opacity, so the title at the bottom sits on
                    // a nearly solid backdrop while the top of the illustration stays visible.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        colorScheme.background.copy(alpha = 0.08f),
                                        colorScheme.background.copy(alpha = 0.92f)
                                    )
                                )
                            )
                    )
                    // align(BottomStart) overrides the parent's TopStart alignment, so the title
                    // block sits in the bottom-left corner, inset by 20dp.
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(20.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The title and subtitle come from string resources and use onBackground
                        // and onSurfaceVariant, which contrast with the darkened bottom of the
                        // scrim.
                        Text(
                            stringResource(R.string.empty_workspace_title),
                            color = colorScheme.onBackground,
                            style = typography.headlineMedium
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            stringResource(R.string.empty_workspace_subtitle),
                            color = colorScheme.onSurfaceVariant,
                            style = typography.bodyMedium
                        )
                    }
                }
            }

            // Command palette shortcut row.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(onClick = onOpenCommandPalette)
                    .testTag("empty_command_palette_bar"),
                shape = RoundedCornerShape(16.dp),
                color = colorScheme.surface,
                tonalElevation = 2.dp
            ) {
                // The enclosing Surface clips to the same 16dp shape before making itself
                // clickable, so the press ripple stays inside the rounded corners; its test tag
                // lets UI tests find the bar.
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Outlined.Terminal,
                        contentDescription = null,
                        tint = colorScheme.primary,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) makes the label take all the free width, which pushes the
                    // shortcut badge to the row's end edge.
                    Text(
                        "Open command palette",
                        color = colorScheme.onSurface,
                        style = typography.bodyLarge,
                        modifier = Modifier.weight(1f)
                    )
                    // The shortcut badge is only a label; tapping anywhere on the row calls
                    // onOpenCommandPalette.
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = colorScheme.surfaceContainerHigh
                    ) {
                        Text(
                            "Cmd / Ctrl + Shift + P",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            style = typography.labelSmall,
                            color = colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            // Quick actions.
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Quick Start always shows the new file, device and FTP cards; a fourth card for
                // uploading is added only while connected.
                Text(
                    "Quick Start",
                    color = colorScheme.onSurfaceVariant,
                    style = typography.titleSmall
                )
                QuickActionCard(
                    icon = Icons.Outlined.Add,
                    tint = colorScheme.primary,
                    title = "New Code File",
                    subtitle = "Create a file with instant syntax highlighting",
                    onClick = onNewFileClick,
                    testTag = "empty_new_file_card"
                )
                QuickActionCard(
                    icon = Icons.Outlined.FolderOpen,
                    tint = colorScheme.tertiary,
                    title = "Open from Device",
                    subtitle = "Browse and edit any local file via Android picker",
                    onClick = onOpenDeviceClick,
                    testTag = "empty_open_device_card"
                )
                // The same card serves two states. When connected, it shows the server's name and
                // the current remote path, for example "Browse FTP • <name>" and "Connected at
                // <path>". Otherwise it offers to connect. In both states it calls onOpenFtpClick.
                QuickActionCard(
                    icon = Icons.Outlined.CloudQueue,
                    tint = colorScheme.secondary,
                    title = if (isConnected) {
                        "Browse FTP • ${connectionState.server.name}"
                    } else {
                        "Connect FTP / FTPS / SFTP"
                    },
                    subtitle = if (isConnected) {
                        "Connected at ${connectionState.currentPath}"
                    } else {
                        "Manage servers, edit remote code & push live"
                    },
                    onClick = onOpenFtpClick,
                    testTag = "empty_ftp_card"
                )
                // The upload card exists only while connectionState is Connected, so
                // onUploadFilesClick is never reachable from this view otherwise.
                if (isConnected) {
                    QuickActionCard(
                        icon = Icons.Outlined.CloudUpload,
                        tint = colorScheme.secondary,
                        title = "Upload Files to FTP",
                        subtitle = "Pick one or more files from your device to upload",
                        onClick = onUploadFilesClick,
                        testTag = "empty_upload_ftp_card"
                    )
                }
            }

            // Recent files, when there are any.
            if (recentFiles.isNotEmpty()) {
                // This whole section, header included, is skipped when recentFiles is empty.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Outlined.History,
                            contentDescription = null,
                            tint = colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "Recent Files",
                            color = colorScheme.onSurfaceVariant,
                            style = typography.titleSmall
                        )
                    }
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = colorScheme.surfaceContainerLow
                    ) {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // At most six entries are shown, in the order the list was given. Any
                            // beyond the sixth are not rendered here.
                            recentFiles.take(6).forEachIndexed { index, file ->
                                val isImage = LanguageRegistry.isImageFilename(file.displayName)
                                val lang = LanguageRegistry.findById(file.languageId)
                                // The click lambda is remembered against both the callback and the
                                // file, so a row gets a new lambda only when either one changes,
                                // not on every recomposition.
                                val onClickRow = remember(onOpenRecentFile, file) {
                                    { onOpenRecentFile(file) }
                                }
                                // clickable comes before padding, so the whole padded row, not
                                // just its content, responds to taps.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(onClick = onClickRow)
                                        .padding(horizontal = 14.dp, vertical = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The 8dp dot is tertiary for images and the language's accent
                                    // colour for everything else.
                                    Box(
                                        modifier = Modifier
                                            .size(8.dp)
                                            .clip(CircleShape)
                                            .background(
                                                if (isImage) colorScheme.tertiary
                                                else lang.accentColor
                                            )
                                    )
                                    Spacer(Modifier.width(12.dp))
                                    // weight(1f) lets the name and source column absorb the free
                                    // width. Both lines are limited to one line with an ellipsis,
                                    // so long names or paths cannot push the trailing badge off
                                    // the row.
                                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                        Text(
                                            file.displayName,
                                            style = typography.bodyLarge,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        // Maps sourceType to a label. "REMOTE" gives "FTP • "
                                        // followed by the remote path, or nothing after the bullet
                                        // when remotePath is null. "SAF" gives "Device Storage".
                                        // Any other value, including unexpected ones, gives "Local
                                        // Workspace".
                                        Text(
                                            when (file.sourceType) {
                                                "REMOTE" -> "FTP • ${file.remotePath ?: ""}"
                                                "SAF" -> "Device Storage"
                                                else -> "Local Workspace"
                                            },
                                            color = colorScheme.onSurfaceVariant,
                                            style = typography.bodySmall,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                    // The trailing marker is an image icon for images and the
                                    // language's shortBadge, in its accent colour, for all other
                                    // files.
                                    if (isImage) {
                                        Icon(
                                            Icons.Outlined.Image,
                                            contentDescription = "Image file",
                                            tint = colorScheme.tertiary,
                                            modifier = Modifier.size(18.dp)
                                        )
                                    } else {
                                        Text(
                                            lang.shortBadge,
                                            color = lang.accentColor,
                                            style = typography.labelSmall,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                    }
                                }
                                // A 1dp divider goes after every shown row except the last. With
                                // three files, lastIndex is 2, so dividers follow rows 0 and 1.
                                // With ten files, only six are shown and dividers follow rows 0
                                // through 4.
                                if (index < (recentFiles.take(6).lastIndex)) {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(1.dp)
                                            .background(colorScheme.outlineVariant)
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Sample of supported languages.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Outlined.Code,
                        contentDescription = null,
                        tint = colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    // The heading shows the registry size minus one, followed by "+". With 40
                    // registered languages, it reads "39+ Supported Languages".
                    Text(
                        "${LanguageRegistry.allLanguages.size - 1}+ Supported Languages",
                        color = colorScheme.onSurfaceVariant,
                        style = typography.titleSmall
                    )
                }
                // FlowRow wraps the chips onto as many lines as the width needs, with 6dp gaps
                // both ways; using it is why the function opts in to ExperimentalLayoutApi.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each chip fills with its language's accent at 12% opacity behind the name in
                    // the full accent colour, so every chip is tinted to match its text.
                    sampleLanguages.forEach { lang ->
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = lang.accentColor.copy(alpha = 0.12f)
                        ) {
                            Text(
                                lang.displayName,
                                color = lang.accentColor,
                                style = typography.labelMedium,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
                            )
                        }
                    }
                }
            }

        }
    }
}

/**
 * Draws one full-width action card: a tinted icon tile, a title over a subtitle, and a trailing
 * chevron. The whole card calls onClick when tapped and carries testTag for UI tests.
 */
@Composable
private fun QuickActionCard(
    icon: ImageVector,
    tint: Color,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    testTag: String
) {
    val colorScheme = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    // The card is clipped to its own 18dp shape before clickable, so the ripple follows the
    // rounded corners instead of a rectangle.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .testTag(testTag),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = colorScheme.surfaceContainerLow
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon tile is a 42dp square filled with the tint at 14% opacity. It holds a 22dp
            // icon in the full tint, centred by the inner Box.
            Surface(
                modifier = Modifier.size(42.dp),
                shape = RoundedCornerShape(10.dp),
                color = tint.copy(alpha = 0.14f)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        icon,
                        contentDescription = null,
                        tint = tint,
                        modifier = Modifier.size(22.dp)
                    )
                }
            }
            Spacer(Modifier.width(14.dp))
            // The text column takes the free width, so the chevron stays at the end edge. Neither
            // line sets maxLines, so long titles or subtitles wrap and make the card taller.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(title, style = typography.titleMedium)
                Text(
                    subtitle,
                    color = colorScheme.onSurfaceVariant,
                    style = typography.bodySmall
                )
            }
            // The auto-mirrored arrow flips direction in right-to-left layouts, so it always
            // points toward the layout's end.
            Icon(
                Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                contentDescription = null,
                tint = colorScheme.onSurfaceVariant,
            )
        }
    }
}
