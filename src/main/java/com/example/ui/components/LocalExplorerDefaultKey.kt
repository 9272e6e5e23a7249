/*
 * Supplies a fallback key function that returns null for every local item.
 */
package com.example.ui.components

// Fallback used when the local item list gives no key or content type.
private object LocalExplorerDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
