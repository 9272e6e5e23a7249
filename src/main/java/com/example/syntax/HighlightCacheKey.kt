/*
 * Bundles highlighting inputs into one value whose data-class equality and hashing compare every
 * field.
 */
package com.example.syntax

internal data class HighlightCacheKey(
    val code: String,
    val languageId: String,
    val paletteId: String,
    val matchesHash: Int,
    val activeMatchIndex: Int
)
