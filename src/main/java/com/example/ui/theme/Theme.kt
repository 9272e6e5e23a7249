/*
 * The app theme: a Material 3 colour scheme built from the Paper (light) or Obsidian (dark)
 * surface family with the sage accents, and the active SyntaxPalette handed down to the editor.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

/**
 * A static composition local: changing the provided palette recomposes everything below the
 * provider, not only the code that reads it. Any reader outside VeloCodeTheme gets
 * BrambleCreamPalette.
 */
val LocalSyntaxPalette = staticCompositionLocalOf { BrambleCreamPalette }

/**
 * The family holds a single font file, so every weight and style asked of it resolves to that one
 * file.
 */
val jetBrainsMonoFontFamily = FontFamily(Font(R.font.jetbrains_mono))

/**
 * Roles not named here, such as onSecondary, onError and the tertiary containers, keep
 * lightColorScheme's defaults. secondaryContainer is a raised paper surface, not an accent tint.
 */
private val LightColors = lightColorScheme(
    primary = SageBramble,
    onPrimary = PaperSurface,
    primaryContainer = SageBrambleLight,
    onPrimaryContainer = PaperTextPrimary,
    secondary = Terracotta,
    secondaryContainer = PaperSurfaceHighest,
    onSecondaryContainer = PaperTextPrimary,
    tertiary = BerryPlum,
    error = RoseClay,
    background = PaperBg,
    onBackground = PaperTextPrimary,
    surface = PaperSurface,
    onSurface = PaperTextPrimary,
    surfaceVariant = PaperSurfaceElevated,
    onSurfaceVariant = PaperTextSecondary,
    surfaceContainerLow = PaperSurface,
    surfaceContainer = PaperSurfaceElevated,
    surfaceContainerHigh = PaperSurfaceHighest,
    outline = PaperOutline,
    outlineVariant = PaperOutlineSubtle,
)

/**
 * Pairs with LightColors role for role, but each accent takes its Light variant, the sage base
 * moves to primaryContainer, and onPrimary is the dark background.
 */
private val DarkColors = darkColorScheme(
    primary = SageBrambleLight,
    onPrimary = ObsidianBg,
    primaryContainer = SageBramble,
    onPrimaryContainer = ObsidianTextPrimary,
    secondary = TerracottaLight,
    secondaryContainer = ObsidianSurfaceHighest,
    onSecondaryContainer = ObsidianTextPrimary,
    tertiary = BerryPlumLight,
    error = RoseClayLight,
    background = ObsidianBg,
    onBackground = ObsidianTextPrimary,
    surface = ObsidianSurface,
    onSurface = ObsidianTextPrimary,
    surfaceVariant = ObsidianSurfaceElevated,
    onSurfaceVariant = ObsidianTextSecondary,
    surfaceContainerLow = ObsidianSurface,
    surfaceContainer = ObsidianSurfaceElevated,
    surfaceContainerHigh = ObsidianSurfaceHighest,
    outline = ObsidianOutline,
    outlineVariant = ObsidianOutlineSubtle,
)

/**
 * The caller decides darkTheme; nothing here reads the system setting.
 */
@Composable
fun VeloCodeTheme(darkTheme: Boolean, palette: SyntaxPalette, content: @Composable () -> Unit) {
    // The palette is provided outside MaterialTheme, so the content sees both the palette and the
    // colour scheme.
    CompositionLocalProvider(LocalSyntaxPalette provides palette) {
        MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
    }
}
