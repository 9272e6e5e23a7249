/*
 * Enumerates the fixed identifiers for palette actions; declaration order gives each constant's
 * ordinal.
 */
package com.example.syntax

enum class PaletteActionId {
    NEW_FILE, OPEN_DEVICE_FILE, FIND_REPLACE, TOGGLE_THEME, THEME_MATCH_SYSTEM,
    TOGGLE_WORD_WRAP, TOGGLE_LINE_NUMBERS, GOTO_LINE, SAVE_ACTIVE, CONNECT_FTP,
    UPLOAD_FILES, OPEN_SETTINGS
}
