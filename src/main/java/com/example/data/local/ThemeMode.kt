/*
 * The three theme modes the user can pick; id is the value stored in the preferences.
 */
package com.example.data.local

enum class ThemeMode(val id: String, val label: String) {
    SYSTEM("system", "System"), LIGHT("light", "Light"), DARK("dark", "Dark");

    companion object {
        // An unknown or missing id reads as SYSTEM.
        fun fromId(id: String?): ThemeMode = entries.firstOrNull { it.id == id } ?: SYSTEM
    }
}
