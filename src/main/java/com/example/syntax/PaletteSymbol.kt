package com.example.syntax

/**
 * Lightweight model describing an indexed symbol (function, heading, class, etc.) for palette use.
 */
data class PaletteSymbol(
    val name: String,
    val detail: String,
    val kind: SymbolKind,
    val lineNumber: Int,
    val charOffset: Int,
    val fileName: String,
    val relativePath: String,
    val language: CodeLanguage,
    val documentId: String? = null,
    val localPath: String? = null,
    val remotePath: String? = null
)
