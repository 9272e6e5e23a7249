/*
 * Item-key function that returns null for every input.
 */
package com.example.ui.components

internal object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
