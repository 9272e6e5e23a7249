/*
 * Enumerates the palette's symbol categories, each with a fixed short label of three characters.
 */
package com.example.syntax

/**
 * Categories of symbols tracked for palette results.
 */
enum class SymbolKind(val shortLabel: String) {
    FUNCTION("fn"),
    METHOD("mth"),
    CLASS("cls"),
    INTERFACE("int"),
    HEADING("hdr"),
    TAG("tag"),
    RULE("css"),
    KEY("key")
}
