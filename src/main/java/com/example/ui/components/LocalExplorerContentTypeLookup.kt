/*
 * Maps a list index to the content type computed for that local item.
 */
package com.example.ui.components

private class LocalExplorerContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
