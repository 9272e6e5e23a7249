/*
 * Index-based content type: applies contentType to the item at that index.
 */
package com.example.ui.components

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
