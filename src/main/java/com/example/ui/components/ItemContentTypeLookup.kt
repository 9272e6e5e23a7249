/*
 * Maps a list index to its item's content type, which may be null.
 */
package com.example.ui.components

internal class ItemContentTypeLookup<T>(
    private val items: List<T>,
    private val contentType: (T) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
