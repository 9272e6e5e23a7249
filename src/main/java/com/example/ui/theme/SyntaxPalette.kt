package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ── Syntax Palette Data Class ─────────────────────────────────────────────────
data class SyntaxPalette(
    val id: String,
    val displayName: String,
    val isDark: Boolean,
    // Editor colors
    val editorBackground: Color,
    val gutterBackground: Color,
    val activeLineBackground: Color,
    val gutterText: Color,
    val gutterActiveText: Color,
    // Token colors
    val plainText: Color,
    val keyword: Color,
    val type: Color,
    val string: Color,
    val number: Color,
    val comment: Color,
    val function: Color,
    val operator: Color,
    val tag: Color,
    val attribute: Color,
    val annotation: Color,   // @Annotation
    val constant: Color,
    val searchMatchBackground: Color,
    val searchActiveMatchBackground: Color
)
