/*
 * Ignores its argument and always returns null, whatever it is given.
 */
package com.example.ui.components

object LanguagePickerNullKey2 : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
