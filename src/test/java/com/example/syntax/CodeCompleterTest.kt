/*
 * Tests CodeCompleter with the caret always at the end of the text. suggest returns null when
 * nothing fits. complete applies the item with the given label, then cuts the result at the new
 * selection start, so each expected string shows exactly where the caret lands.
 */
package com.example.syntax

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CodeCompleterTest {
    private fun suggest(text: String, languageId: String) =
        CodeCompleter.suggest(text, text.length, LanguageRegistry.findById(languageId))

    // Applies the item labelled [label] and returns the text before the caret.
    private fun complete(text: String, languageId: String, label: String): String {
        val context = suggest(text, languageId)!!
        val value = CodeCompleter.applyCompletion(TextFieldValue(text, TextRange(text.length)), context, context.items.first { it.label == label })
        return value.text.substring(0, value.selection.start)
    }

    @Test
    fun suggestsKeywordsWordsSnippetsAndMembers() {
        // The keyword comes before the symbol, and "whiteList" is a word taken from the text
        // itself.
        val items = suggest("val whiteList = 1\nwhi", "kotlin")!!.items.map { it.label to it.kind }
        assertEquals(listOf("while" to CompletionKind.KEYWORD, "whiteList" to CompletionKind.SYMBOL), items)
        assertEquals(CompletionKind.SNIPPET, suggest("fo", "kotlin")!!.items.first().kind)
        // Applying a member completion leaves the caret just after the opening parenthesis.
        assertEquals("items.append(", complete("items.ap", "python", "append()"))
        // After a space there is no word to complete, so there is no suggestion at all.
        assertNull(suggest("x ", "kotlin"))
    }

    @Test
    fun snippetCaretsLandInTheirSlots() {
        // Each snippet places the caret in its first slot: inside the attribute quotes, between
        // the tags, inside the call, or after the keyword.
        assertEquals("<img src=\"", complete("<im", "html", "<img />"))
        assertEquals("<div>", complete("<d", "html", "<div></div>"))
        assertEquals("printf(\"", complete("pri", "c", "printf()"))
        assertEquals("class ", complete("cla", "python", "class"))
        assertEquals("def ", complete("de", "python", "def"))
    }
}
