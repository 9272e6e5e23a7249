/*
 * Maps a list index to key(items[index]); an index outside items throws.
 */
package com.example.ui.components

import com.example.syntax.LanguageCategory

class LanguagePickerKeyAt2(
    private val key: (LanguageCategory) -> Any,
    private val items: List<LanguageCategory>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
