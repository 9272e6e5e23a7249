/*
 * Writes settings through the preferences repository with Robolectric's application context, then
 * checks what was stored by reading the first value of its settings flow. It also checks how
 * palette picks and theme modes depend on each other: the dark side and the light side each
 * remember their own palette, and resolvedPalette picks a side from the device's dark flag.
 */
package com.example.data.local

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorPreferencesRepositoryTest {
    @Test
    fun themeModePalettesAndSettingsAreStoredAndReadBack() = runBlocking {
        val repo = EditorPreferencesRepository(ApplicationProvider.getApplicationContext())
        suspend fun read() = repo.settings.first()

        repo.setThemeMode(ThemeMode.DARK)
        // 40 is asked for, yet 22 must come back, so the stored font size is held at 22 at most.
        repo.setFontSize(40)
        repo.setWordWrap(true)
        read().let {
            assertEquals(ThemeMode.DARK, it.themeMode)
            // No palette has been picked yet, so dark mode must come with bramble_dark.
            assertEquals("bramble_dark", it.syntaxPaletteId)
            assertEquals(22, it.fontSizeSp)
            assertTrue(it.wordWrap)
        }

        // A dark pick is remembered for the dark side and comes back after a trip to LIGHT.
        repo.setSyntaxPalette("fireside_cozy")
        repo.setThemeMode(ThemeMode.LIGHT)
        assertEquals("bramble_cream", read().syntaxPaletteId)
        repo.setThemeMode(ThemeMode.DARK)
        assertEquals("fireside_cozy", read().syntaxPaletteId)

        // A light pick pins LIGHT; SYSTEM then follows the device with each side's preference.
        repo.setSyntaxPalette("bramble_cream")
        assertEquals(ThemeMode.LIGHT, read().themeMode)
        repo.setThemeMode(ThemeMode.SYSTEM)
        read().let {
            assertEquals(ThemeMode.SYSTEM, it.themeMode)
            assertEquals("fireside_cozy", it.resolvedPalette(systemInDarkTheme = true).id)
            assertEquals("bramble_cream", it.resolvedPalette(systemInDarkTheme = false).id)
        }
    }
}
