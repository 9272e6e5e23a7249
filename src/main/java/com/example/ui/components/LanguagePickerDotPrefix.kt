/*
 * Prepends a dot to each string, so "kt" becomes ".kt".
 */
package com.example.ui.components

internal object LanguagePickerDotPrefix : Function1<String, CharSequence> {
    override fun invoke(it: String): CharSequence = ".$it"
}
