/*
 * Draws one row of a language picker list. It shows the language at the given index with a tinted
 * swatch, its display name and its file extensions, and adds a check mark when its id matches the
 * current language. Tapping the row reports the language through onSelect and then calls
 * onDismiss.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.syntax.CodeLanguage

internal class LanguageItemContent(
    private val items: List<CodeLanguage>,
    private val currentLanguage: CodeLanguage,
    private val onSelect: (CodeLanguage) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val language = items[index]
        // Matching is by id, so a different instance with the same id still counts as selected.
        val selected = language.id == currentLanguage.id
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable {
                    // The selection is reported before dismissal, so the caller has the choice
                    // before the picker closes.
                    onSelect(language)
                    onDismiss()
                }
                .padding(10.dp)
                .testTag("language_option_${language.id}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This is a fixed 56dp badge with the language's accent colour at 16% alpha behind the
            // swatch.
            Surface(
                modifier = Modifier.width(56.dp),
                shape = RoundedCornerShape(8.dp),
                color = language.accentColor.copy(alpha = 0.16f),
            ) {
                LanguagePickerSwatch(language)
            }

            Spacer(modifier = Modifier.width(12.dp))

            // Weight 1 gives the text the remaining width and keeps the check icon at the row's
            // end.
            Column(modifier = Modifier.weight(1f)) {
                Text(language.displayName, style = MaterialTheme.typography.bodyLarge)
                // With an empty extension list the second line is left out, so only the name
                // shows.
                if (language.extensions.isNotEmpty()) {
                    Text(
                        text = language.extensions.joinToString(", ", transform = LanguagePickerDotPrefix),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            if (selected) {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = "Selected",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
