/*
 * Pairs an action identifier with display text; requiresActiveDoc defaults to false when omitted.
 */
package com.example.syntax

data class PaletteActionItem(
    val id: PaletteActionId,
    val title: String,
    val subtitle: String,
    val requiresActiveDoc: Boolean = false
)
