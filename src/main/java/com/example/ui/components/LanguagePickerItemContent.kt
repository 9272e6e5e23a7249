/*
 * Renders the chip for one list position, reading and writing one selection state that all rows
 * share.
 */
package com.example.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.example.syntax.LanguageCategory

class LanguagePickerItemContent(
    private val items: List<LanguageCategory>,
    private val selectedCategoryState: MutableState<LanguageCategory?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Reading the state during composition makes a change of selection redraw this chip.
        val isSelected = selectedCategoryState.value == category

        // Keyed on the ordinal, so the click handler is rebuilt only when this row's category
        // changes; a click stores that category as the selection.
        val onClick = remember(category.ordinal) {
            { selectedCategoryState.value = category }
        }

        FilterChip(
            selected = isSelected,
            onClick = onClick,
            label = { Text(category.label) },
            modifier = Modifier.testTag("language_category_${category.name}")
        )
    }
}
