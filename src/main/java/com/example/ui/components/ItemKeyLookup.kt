/*
 * Turns a per-item key function into an index-based one through items[index].
 */
package com.example.ui.components

internal class ItemKeyLookup<T>(
    private val items: List<T>,
    private val key: (T) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
