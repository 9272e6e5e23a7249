/*
 * Checks syntax colouring and line-comment toggling with the BrambleCream palette under
 * Robolectric. One test reads individual spans from CodeSyntaxVisualTransformation's output.
 * Another compares the same text styled as two languages, and a third toggles comments for several
 * languages.
 */
package com.example.syntax

import androidx.compose.ui.text.AnnotatedString
import com.example.ui.theme.BrambleCreamPalette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyntaxHighlighterTest {
    private val palette = BrambleCreamPalette
    private val kotlin = LanguageRegistry.findById("kotlin")
    private val python = LanguageRegistry.findById("python")

    @Test
    fun kotlinSnippetGetsThePaletteColoursAndSearchBackgrounds() {
        val code = "fun main() {\n    val s = \"hi\" // greet\n}"
        // The range is inclusive, so it..it + 4 covers the five letters of "greet".
        val hit = code.indexOf("greet").let { it..it + 4 }
        // The call passes the Kotlin language, the palette, the one search hit and 0.
        val styled = CodeSyntaxVisualTransformation(kotlin, palette, listOf(hit), 0).filter(AnnotatedString(code)).text
        // The transformation adds styling only; the characters are unchanged.
        assertEquals(code, styled.text)
        // Picks the span that starts where the token starts, and asserts that it ends exactly
        // where the token ends.
        fun styleOf(token: String) = styled.spanStyles.first { it.start == code.indexOf(token) }
            .also { assertEquals(token, code.substring(it.start, it.end)) }.item
        assertEquals(palette.keyword, styleOf("fun").color)
        assertEquals(palette.function, styleOf("main").color)
        assertEquals(palette.keyword, styleOf("val").color)
        assertEquals(palette.string, styleOf("\"hi\"").color)
        assertEquals(palette.comment, styleOf("// greet").color)
        assertEquals(palette.searchActiveMatchBackground, styleOf("greet").background)
    }

    @Test
    fun theSameTextIsRestyledForAnotherLanguage() {
        // "# Title" is a comment in Python but a heading in Markdown, so the two styles must
        // differ.
        val asPython = SyntaxHighlighter.highlight("# Title", python, palette).spanStyles.single().item
        val asMarkdown = SyntaxHighlighter.highlight("# Title", LanguageRegistry.findById("markdown"), palette).spanStyles.single().item
        assertEquals(palette.comment, asPython.color)
        assertNotEquals(asPython, asMarkdown)
    }

    @Test
    fun toggleLineCommentUsesTheLanguagesCommentForm() {
        // The selection lies on the indented line, so only that line is commented. The "// "
        // prefix goes at column 0, before the existing indentation.
        val (commented, selection) = SyntaxHighlighter.toggleLineComment("a\n  b\nc", 3, 4, kotlin)
        assertEquals("a\n//   b\nc", commented)
        assertEquals(8..8, selection)
        // Toggling again on the commented line removes the prefix and restores the text.
        assertEquals("a\n  b\nc", SyntaxHighlighter.toggleLineComment(commented, 2, 2, kotlin).first)
        assertEquals("# x = 1\ny", SyntaxHighlighter.toggleLineComment("x = 1\ny", 0, 0, python).first)
        // The empty first line gets no comment prefix.
        assertEquals("\nx", SyntaxHighlighter.toggleLineComment("\nx", 0, 0, python).first)
        // For HTML the text comes back unchanged.
        assertEquals("<p/>", SyntaxHighlighter.toggleLineComment("<p/>", 0, 0, LanguageRegistry.findById("html")).first)
    }
}
