/*
 * Key function that maps every item, null included, to null.
 */
package com.example.ui.components

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
