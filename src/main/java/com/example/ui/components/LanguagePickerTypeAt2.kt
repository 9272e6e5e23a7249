/*
 * Maps a list index to contentType(items[index]), which may be null; an index outside items
 * throws.
 */
package com.example.ui.components

import com.example.syntax.LanguageCategory

class LanguagePickerTypeAt2(
    private val contentType: (LanguageCategory) -> Any?,
    private val items: List<LanguageCategory>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
