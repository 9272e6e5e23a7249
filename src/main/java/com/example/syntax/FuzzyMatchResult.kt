/*
 * Pairs a fuzzy match score with the indices of matched characters.
 */
package com.example.syntax

data class FuzzyMatchResult(val score: Int, val matchedIndices: List<Int>)
