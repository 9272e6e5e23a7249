/*
 * Holds the editor's immutable settings with their defaults, and works out which scheme and syntax
 * palette apply. effectiveIsDark combines the theme mode with the system flag, and resolvedPalette
 * builds on that result to choose the preferred light or dark palette id. It then checks the found
 * palette's darkness and falls back to that scheme's default when the darkness does not match.
 * Callers must pass in the current system dark state themselves, so the result is only as fresh as
 * that flag.
 */
package com.example.data.local

import com.example.ui.theme.SyntaxPalette
import com.example.ui.theme.findSyntaxPalette

data class EditorSettings(
    /** Theme mode: SYSTEM / LIGHT / DARK. Determines whether light or dark scheme is used. */
    val themeMode: ThemeMode = ThemeMode.SYSTEM,

    val isDarkTheme: Boolean = false,

    /** Id of the palette used for whichever scheme is currently active. */
    val syntaxPaletteId: String = "bramble_cream",

    /**
     * Preferred palette for light scheme (used when the system/user resolves to light).
     * Defaults to Bramble Cream.
     */
    val preferredLightPaletteId: String = "bramble_cream",

    /**
     * Preferred palette for dark scheme.
     * Defaults to Bramble Dark.
     */
    val preferredDarkPaletteId: String = "bramble_dark",

    /** Base font size in SP for the code editor text. */
    val fontSizeSp: Int = 14,

    /** Tab width in spaces. */
    val tabSize: Int = 4,

    /** When true, long lines soft-wrap instead of scrolling horizontally. */
    val wordWrap: Boolean = false,

    /** Toggle line-number gutter on/off. */
    val showLineNumbers: Boolean = true,

    /** Auto-indent toggle. */
    val autoIndent: Boolean = true,

    /** Auto-complete toggle. */
    val autoComplete: Boolean = true,

    /** When true, the bottom accessory bar is visible. */
    val showAccessoryBar: Boolean = true
) {
    /** Resolves whether dark scheme should be active, respecting SYSTEM mode. */
    fun effectiveIsDark(systemInDarkTheme: Boolean): Boolean = when (themeMode) {
        // SYSTEM defers to the caller's flag, so the answer can change with the system theme while
        // these settings stay the same.
        ThemeMode.SYSTEM -> systemInDarkTheme
        // LIGHT and DARK fix the result regardless of systemInDarkTheme.
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }

    /**
     * Resolves the active palette given the effective dark state.
     * Always returns a palette *matching* the active scheme — never a mismatched one.
     */
    fun resolvedPalette(systemInDarkTheme: Boolean): SyntaxPalette {
        val isDark = effectiveIsDark(systemInDarkTheme)
        // For example, SYSTEM mode with systemInDarkTheme = true gives isDark = true, so
        // preferredDarkPaletteId, "bramble_dark" by default, is looked up.
        val paletteId = if (isDark) preferredDarkPaletteId else preferredLightPaletteId
        val palette = findSyntaxPalette(paletteId, isDark)
        // If the stored palette doesn't match the scheme, fall back to the default for that scheme.
        if (palette.isDark == isDark) return palette
        // The fallback ids match the defaults of the preferred-id fields, and isDark is passed
        // again so the lookup targets the same scheme.
        return findSyntaxPalette(
            if (isDark) "bramble_dark" else "bramble_cream",
            isDark
        )
    }
}
