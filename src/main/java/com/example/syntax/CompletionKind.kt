/*
 * Categorizes completion items, each kind carrying a two- or three-letter short label.
 */
package com.example.syntax

enum class CompletionKind(val shortLabel: String) {
    SNIPPET("sn"),
    FUNCTION("fn"),
    KEYWORD("kw"),
    TYPE("ty"),
    CONSTANT("val"),
    SYMBOL("id"),
    TAG("tag"),
}
