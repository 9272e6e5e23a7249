/*
 * Holds candidates for a typed prefix and the replaceStart to replaceEnd range.
 */
package com.example.syntax

data class CompletionContext(
    val prefix: String,
    val replaceStart: Int,
    val replaceEnd: Int,
    val items: List<CompletionItem>,
)
