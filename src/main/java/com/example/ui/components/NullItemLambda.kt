/*
 * A shared function object that ignores its argument and always returns null.
 */
package com.example.ui.components

object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
