/*
 * Maps a list index to the content type of the item at that position.
 */
package com.example.ui.components

class ItemContentTypeLambda(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
