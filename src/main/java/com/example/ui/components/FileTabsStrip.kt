/*
 * Draws the strip of open editor tabs above the editor: one chip per tab with the language dot,
 * the title, a dirty mark and a close button, followed by a "+" button for a new file. The active
 * tab is the one whose id equals activeTabId; selecting, closing and creating all go out through
 * the caller's callbacks.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.viewmodel.TabHeaderItem

/**
 * With no tabs open only the "+" button shows. Tabs are keyed by id, so a tab keeps its place in
 * the row while its title or dirty flag changes.
 */
@Composable
fun FileTabsStrip(
    tabs: List<TabHeaderItem>,
    activeTabId: String?,
    onTabSelect: (String) -> Unit,
    onTabClose: (String) -> Unit,
    onNewTabClick: () -> Unit,
) {
    Surface(color = MaterialTheme.colorScheme.surface) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LazyRow(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    items(tabs.size, key = { tabs[it].id }) { index ->
                        val tab = tabs[index]
                        FileTab(
                            tab = tab,
                            isActive = tab.id == activeTabId,
                            onSelect = { onTabSelect(tab.id) },
                            onClose = { onTabClose(tab.id) }
                        )
                    }
                }
                IconButton(onClick = onNewTabClick, modifier = Modifier.testTag("new_tab_button")) {
                    Icon(Icons.Outlined.Add, contentDescription = "New file")
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}

/**
 * The active tab sits on primaryContainer with a bold title; a dirty tab shows a dot in the
 * secondary colour between the title and the close button.
 */
@Composable
private fun FileTab(
    tab: TabHeaderItem,
    isActive: Boolean,
    onSelect: () -> Unit,
    onClose: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onSelect)
            .testTag("file_tab_${tab.id}"),
        shape = RoundedCornerShape(10.dp),
        color = if (isActive) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Row(
            modifier = Modifier.padding(start = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(tab.language.accentColor)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                tab.title,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                color = if (isActive) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 180.dp)
            )
            if (tab.isDirty) {
                Spacer(Modifier.width(6.dp))
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.secondary)
                        .testTag("file_tab_dirty_${tab.id}")
                )
            }
            IconButton(onClick = onClose, modifier = Modifier.size(32.dp).testTag("file_tab_close_${tab.id}")) {
                Icon(
                    Icons.Rounded.Close,
                    contentDescription = "Close ${tab.title}",
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
