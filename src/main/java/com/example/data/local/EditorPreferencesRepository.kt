/*
 * Maps a DataStore of editor preferences into one EditorSettings stream and offers suspend setters
 * that write its keys. Reading takes the theme mode from the newer mode key or else from a legacy
 * boolean. It then picks a light and a dark palette through layered fallbacks and chooses the
 * painting palette by mode. The theme and palette setters write several related keys inside one
 * edit call, so the mode, the boolean override, the active palette and the per-side preferences
 * change together. The other setters each write a single key, and callers see every change by
 * collecting settings rather than through return values.
 *
 * Declares a Preferences DataStore named editor_prefs on Context; the property delegate yields one
 * shared instance per process.
 */
package com.example.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.ui.theme.AllSyntaxPalettes
import com.example.ui.theme.findSyntaxPalette
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.editorDataStore: DataStore<Preferences> by preferencesDataStore(name = "editor_prefs")

/**
 * Reads and writes the user's editor theme / accessory-bar preferences.
 *
 * Theme storage is split across three keys:
 *   • [Keys.THEME_MODE]       — canonical [ThemeMode] id (system/light/dark).
 *                               When absent we fall back to [Keys.IS_DARK_THEME].
 *   • [Keys.IS_DARK_THEME]    — explicit light/dark override. Removed once the
 *                               user opts into [ThemeMode.SYSTEM].
 *   • [Keys.SYNTAX_PALETTE_ID]— the active palette id.
 *
 * In addition to the active palette, we remember the user's preferred
 * light- and dark-side palettes separately (`preferred_light_palette_id` /
 * `preferred_dark_palette_id`). That way flipping the theme mode swaps back
 * to the palette the user picked for that side, and the default fallback is
 * a per-side palette (Bramble Cream / Bramble Dark).
 */
class EditorPreferencesRepository(private val context: Context) {

    /**
     * These key names are the identifiers on disk, so renaming one leaves earlier stored values
     * unread and they fall back to their defaults.
     */
    private object Keys {
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val IS_DARK_THEME = booleanPreferencesKey("is_dark_theme")
        val SYNTAX_PALETTE_ID = stringPreferencesKey("syntax_palette_id")
        val PREFERRED_LIGHT_PALETTE_ID = stringPreferencesKey("preferred_light_palette_id")
        val PREFERRED_DARK_PALETTE_ID = stringPreferencesKey("preferred_dark_palette_id")
        val FONT_SIZE_SP = intPreferencesKey("font_size_sp")
        val TAB_SIZE = intPreferencesKey("tab_size")
        val WORD_WRAP = booleanPreferencesKey("word_wrap")
        val SHOW_LINE_NUMBERS = booleanPreferencesKey("show_line_numbers")
        val AUTO_INDENT = booleanPreferencesKey("auto_indent")
        val AUTO_COMPLETE = booleanPreferencesKey("auto_complete")
        val SHOW_ACCESSORY_BAR = booleanPreferencesKey("show_accessory_bar")
    }

    /**
     * Recomputed on every DataStore emission, and every field has a fallback. An empty store gives
     * SYSTEM mode, the per-side default palette ids, font 14 and tab 4, with word wrap off and the
     * other toggles on.
     */
    val settings: Flow<EditorSettings> = context.editorDataStore.data.map { prefs ->
        val legacyDark = prefs[Keys.IS_DARK_THEME]
        // Precedence example: with THEME_MODE absent and IS_DARK_THEME true the mode is DARK, and
        // with both keys absent it is SYSTEM.
        val mode = when {
            prefs[Keys.THEME_MODE] != null -> ThemeMode.fromId(prefs[Keys.THEME_MODE])
            legacyDark != null -> if (legacyDark) ThemeMode.DARK else ThemeMode.LIGHT
            else -> ThemeMode.SYSTEM
        }
        val storedActiveId = prefs[Keys.SYNTAX_PALETTE_ID]
        // If the stored id matches no palette in AllSyntaxPalettes, storedActive is null, so it
        // neither seeds the preferred ids below nor paints in SYSTEM mode.
        val storedActive = AllSyntaxPalettes.find { it.id == storedActiveId }

        // Resolve the user's preferred per-side palette. Fall back to whichever
        // palette is already stored as the active one when it sits on that side,
        // and finally to the per-side defaults.
        val preferredLightId = prefs[Keys.PREFERRED_LIGHT_PALETTE_ID]
            ?: storedActive?.takeIf { !it.isDark }?.id
            ?: "bramble_cream"
        // Example: with no preferred keys and a dark active palette stored, the light side gets
        // "bramble_cream" and the dark side gets the stored id.
        val preferredLight = findSyntaxPalette(preferredLightId, fallbackDark = false)

        val preferredDarkId = prefs[Keys.PREFERRED_DARK_PALETTE_ID]
            ?: storedActive?.takeIf { it.isDark }?.id
            ?: "bramble_dark"
        val preferredDark = findSyntaxPalette(preferredDarkId, fallbackDark = true)

        // Only an explicit DARK mode sets isDarkTheme to true, and SYSTEM reports false here, so
        // matching the OS theme is left to whoever consumes these settings.
        val effectiveDark = mode == ThemeMode.DARK

        // The palette that actually paints the editor. For SYSTEM, reuse the
        // active stored palette, or the preferred dark one when none is stored.
        val effectivePalette = when (mode) {
            ThemeMode.DARK -> preferredDark
            ThemeMode.LIGHT -> preferredLight
            // setThemeMode(SYSTEM) leaves the active id untouched, so switching from DARK to
            // SYSTEM keeps painting the last dark palette.
            ThemeMode.SYSTEM -> storedActive ?: preferredDark
        }

        // fontSizeSp is clamped on read as well as on write, so a stored 30 shows as 22 and a
        // stored 4 as 10, while tabSize passes through unclamped.
        EditorSettings(
            themeMode = mode,
            isDarkTheme = effectiveDark,
            syntaxPaletteId = effectivePalette.id,
            preferredLightPaletteId = preferredLight.id,
            preferredDarkPaletteId = preferredDark.id,
            fontSizeSp = (prefs[Keys.FONT_SIZE_SP] ?: 14).coerceIn(10, 22),
            tabSize = prefs[Keys.TAB_SIZE] ?: 4,
            wordWrap = prefs[Keys.WORD_WRAP] ?: false,
            showLineNumbers = prefs[Keys.SHOW_LINE_NUMBERS] ?: true,
            autoIndent = prefs[Keys.AUTO_INDENT] ?: true,
            autoComplete = prefs[Keys.AUTO_COMPLETE] ?: true,
            showAccessoryBar = prefs[Keys.SHOW_ACCESSORY_BAR] ?: true
        )
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        // Everything in one edit block commits together, so readers never see the new mode paired
        // with the old palette.
        context.editorDataStore.edit { prefs ->
            prefs[Keys.THEME_MODE] = mode.id
            when (mode) {
                ThemeMode.LIGHT -> {
                    // The boolean is kept in step with THEME_MODE so that the legacy fallback in
                    // settings agrees with the new mode.
                    prefs[Keys.IS_DARK_THEME] = false
                    // Mirror the user's preferred light palette into the active slot.
                    val preferred = prefs[Keys.PREFERRED_LIGHT_PALETTE_ID] ?: "bramble_cream"
                    // The active slot is rewritten from the stored light preference, so a light
                    // palette picked earlier through setSyntaxPalette comes back on every switch
                    // to LIGHT.
                    prefs[Keys.SYNTAX_PALETTE_ID] = findSyntaxPalette(preferred, fallbackDark = false).id
                }
                ThemeMode.DARK -> {
                    prefs[Keys.IS_DARK_THEME] = true
                    val preferred = prefs[Keys.PREFERRED_DARK_PALETTE_ID] ?: "bramble_dark"
                    prefs[Keys.SYNTAX_PALETTE_ID] = findSyntaxPalette(preferred, fallbackDark = true).id
                }
                // With the boolean removed, a store that lacks THEME_MODE resolves to SYSTEM in
                // settings instead of falling back to an old explicit side.
                ThemeMode.SYSTEM -> {
                    // Leave SYNTAX_PALETTE_ID untouched.
                    prefs.remove(Keys.IS_DARK_THEME)
                }
            }
        }
    }

    /** Boolean shortcut that pins an explicit light or dark mode. */
    suspend fun setDarkTheme(isDark: Boolean) {
        // Delegates entirely to setThemeMode, so it also rewrites the active palette from the
        // chosen side's preference.
        setThemeMode(if (isDark) ThemeMode.DARK else ThemeMode.LIGHT)
    }

    /**
     * Persist a concrete palette pick. The palette becomes the active one and
     * the preferred id for its own side, so a later flip to that side restores
     * it. The theme mode is pinned to the palette's side unless the user is in
     * [ThemeMode.SYSTEM] and the palette already matches the OS theme
     * ([currentlySystemDark]).
     */
    suspend fun setSyntaxPalette(paletteId: String, currentlySystemDark: Boolean? = null) {
        // The palette's own isDark, not this lookup argument, decides which preferred key and
        // which mode are written below.
        val palette = findSyntaxPalette(paletteId, fallbackDark = false)
        context.editorDataStore.edit { prefs ->
            prefs[Keys.SYNTAX_PALETTE_ID] = palette.id
            // Per-side preferred pick is always updated to the side the chosen
            // palette natively belongs to.
            if (palette.isDark) {
                prefs[Keys.PREFERRED_DARK_PALETTE_ID] = palette.id
            } else {
                prefs[Keys.PREFERRED_LIGHT_PALETTE_ID] = palette.id
            }

            // Keep SYSTEM only when the OS theme is known and the palette sits on
            // the same side; otherwise pin the explicit mode matching the palette.
            val currentMode = prefs[Keys.THEME_MODE].let { ThemeMode.fromId(it) }
            // Example: in SYSTEM mode with currentlySystemDark true, a dark palette keeps SYSTEM.
            // The same pick with currentlySystemDark null, or a light palette, pins the mode and
            // the boolean to the palette's side.
            if (currentMode != ThemeMode.SYSTEM ||
                currentlySystemDark == null ||
                palette.isDark != currentlySystemDark
            ) {
                val newMode = if (palette.isDark) ThemeMode.DARK else ThemeMode.LIGHT
                prefs[Keys.THEME_MODE] = newMode.id
                prefs[Keys.IS_DARK_THEME] = palette.isDark
            }
        }
    }

    suspend fun setFontSize(sp: Int) {
        // The value is clamped to 10..22 before it is stored, matching the clamp on read, so
        // setFontSize(8) stores 10.
        context.editorDataStore.edit { it[Keys.FONT_SIZE_SP] = sp.coerceIn(10, 22) }
    }

    suspend fun setTabSize(size: Int) {
        // Stored as given, and settings substitutes 4 only when the key is absent.
        context.editorDataStore.edit { it[Keys.TAB_SIZE] = size }
    }

    suspend fun setWordWrap(enabled: Boolean) {
        context.editorDataStore.edit { it[Keys.WORD_WRAP] = enabled }
    }

    suspend fun setShowLineNumbers(show: Boolean) {
        context.editorDataStore.edit { it[Keys.SHOW_LINE_NUMBERS] = show }
    }

    suspend fun setAutoIndent(enabled: Boolean) {
        context.editorDataStore.edit { it[Keys.AUTO_INDENT] = enabled }
    }

    suspend fun setAutoComplete(enabled: Boolean) {
        context.editorDataStore.edit { it[Keys.AUTO_COMPLETE] = enabled }
    }

    suspend fun setShowAccessoryBar(show: Boolean) {
        // Like the other toggles that default to true, an absent key reads as shown, so the bar
        // appears until it is explicitly turned off.
        context.editorDataStore.edit { it[Keys.SHOW_ACCESSORY_BAR] = show }
    }
}
