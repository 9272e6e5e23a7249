/*
 * Shows the language picker as a bottom sheet: a row of category chips above the list of
 * languages, each row with its swatch, name and extensions. The chips filter the list to one
 * category, "All" shows every language, and picking a row reports the language and closes the
 * sheet.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.syntax.CodeLanguage
import com.example.syntax.LanguageCategory
import com.example.syntax.LanguageRegistry

/**
 * The category filter lives only as long as the sheet, so every opening starts on "All".
 * Categories without any language get no chip.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguagePickerSheet(
    currentLanguage: CodeLanguage,
    onSelect: (CodeLanguage) -> Unit,
    onDismiss: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val selectedCategoryState = remember { mutableStateOf<LanguageCategory?>(null) }
    val categories = remember {
        LanguageCategory.entries.filter { category -> LanguageRegistry.allLanguages.any { it.category == category } }
    }
    val selectedCategory = selectedCategoryState.value
    val languages = LanguageRegistry.allLanguages.filter { selectedCategory == null || it.category == selectedCategory }
    val categoryChip = remember(categories) { LanguagePickerItemContent(categories, selectedCategoryState) }
    val languageRow = LanguageItemContent(languages, currentLanguage, onSelect, onDismiss)

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Text(
            "Language",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item(key = "all") {
                FilterChip(
                    selected = selectedCategory == null,
                    onClick = { selectedCategoryState.value = null },
                    label = { Text("All") },
                    modifier = Modifier.testTag("language_category_all")
                )
            }
            items(categories.size, key = { categories[it] }) { index -> categoryChip(this, index) }
        }
        LazyColumn(contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)) {
            items(languages.size, key = { languages[it].id }) { index -> languageRow(this, index) }
        }
    }
}

/**
 * The language's short badge in its accent colour, centred in the swatch the row gives it.
 */
@Composable
internal fun LanguagePickerSwatch(language: CodeLanguage) {
    Text(
        text = language.shortBadge,
        color = language.accentColor,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
    )
}
