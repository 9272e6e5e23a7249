/*
 * Renders text-field content with syntax colors by passing the raw text, language, palette and
 * search hits to SyntaxHighlighter and returning its styled result with an unchanged offset
 * mapping.
 */
package com.example.syntax

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.example.ui.theme.SyntaxPalette
import kotlin.ranges.IntRange

/**
 * As a data class, two instances with equal language, palette, matches and active index compare
 * equal.
 */
data class CodeSyntaxVisualTransformation(
    private val language: CodeLanguage,
    private val palette: SyntaxPalette,
    private val searchMatches: List<IntRange> = emptyList(),
    private val activeMatchIndex: Int = -1,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val highlighted = SyntaxHighlighter.highlight(
            text.text,
            language,
            palette,
            searchMatches,
            activeMatchIndex,
        )
        // Identity mapping holds only while the highlighted text keeps exactly the input's
        // characters, so the highlighter may add styles but must never insert or drop text.
        return TransformedText(text = highlighted, offsetMapping = OffsetMapping.Identity)
    }
}
