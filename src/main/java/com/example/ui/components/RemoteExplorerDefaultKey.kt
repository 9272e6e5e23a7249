/*
 * Supplies a fallback key function that returns null for every remote entry.
 */
package com.example.ui.components

// Fallback used when the remote entry list gives no key or content type.
private object RemoteExplorerDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
