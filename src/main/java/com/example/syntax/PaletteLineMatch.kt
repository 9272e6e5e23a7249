/*
 * Records one matched line: its number, preview text, match offsets, matched indices and a score.
 */
package com.example.syntax

data class PaletteLineMatch(
    val lineNumber: Int,
    val preview: String,
    val matchStartOffset: Int,
    val matchEndOffset: Int,
    val matchedIndices: List<Int>,
    val score: Int
)
