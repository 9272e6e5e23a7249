/*
 * Defines the app's shared color constants: three surface families (Obsidian, Moss and Paper),
 * each with a background, three surface tiers, two outlines and two text tones, followed by accent
 * colors and three SyntaxPalette values built from positional arguments. AllSyntaxPalettes gathers
 * those palettes so that findSyntaxPalette can look one up by id. Each Color literal is
 * 0xAARRGGBB, so a leading FF means fully opaque.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ---------------------------------------------------------------------------
// Obsidian: warm near-black surfaces
// ---------------------------------------------------------------------------
val ObsidianBg = Color(0xFF1C1816)
/**
 * Tiers brighten step by step from ObsidianBg (0x1C) to surface (0x23), elevated (0x2C) and
 * highest (0x36), so layered panels stand out against the background.
 */
val ObsidianSurface = Color(0xFF231E1B)
val ObsidianSurfaceElevated = Color(0xFF2C2521)
val ObsidianSurfaceHighest = Color(0xFF362E29)
val ObsidianOutline = Color(0xFF473D37)
/**
 * The subtle outline has lower contrast than ObsidianOutline, which suits faint dividers.
 */
val ObsidianOutlineSubtle = Color(0xFF312A26)
val ObsidianTextPrimary = Color(0xFFF5EFE6)
val ObsidianTextSecondary = Color(0xFFBFB2A4)

// ---------------------------------------------------------------------------
// Moss: dark green-tinted surfaces
// ---------------------------------------------------------------------------
val MossBg = Color(0xFF141A17)
/**
 * Moss uses the same eight slots in the same order as Obsidian, so the two families line up slot
 * by slot.
 */
val MossSurface = Color(0xFF1A221E)
val MossSurfaceElevated = Color(0xFF222C27)
val MossSurfaceHighest = Color(0xFF2B3731)
val MossOutline = Color(0xFF3B4A42)
val MossOutlineSubtle = Color(0xFF27322C)
val MossTextPrimary = Color(0xFFECE6DC)
val MossTextSecondary = Color(0xFFABB8AF)

// ---------------------------------------------------------------------------
// Paper: warm light surfaces
// ---------------------------------------------------------------------------
val PaperBg = Color(0xFFFAF6F0)
/**
 * PaperSurface is lighter than PaperBg, while the elevated and highest tiers get darker, so
 * elevation on the light family shows as deepening tone.
 */
val PaperSurface = Color(0xFFFFFDF9)
val PaperSurfaceElevated = Color(0xFFF3ECE1)
val PaperSurfaceHighest = Color(0xFFEBE1D3)
val PaperOutline = Color(0xFFDDD2C3)
val PaperOutlineSubtle = Color(0xFFECE3D6)
/**
 * The text tones are dark on light here, the reverse of the two dark families.
 */
val PaperTextPrimary = Color(0xFF2C241E)
val PaperTextSecondary = Color(0xFF6F6256)

// ---------------------------------------------------------------------------
// Accents
// ---------------------------------------------------------------------------
val SageBramble = Color(0xFF2F6F4E)
/**
 * Most accents come in pairs of a base and a lighter tint; BrambleNightPalette reuses
 * SageBrambleLight's value and BrambleCreamPalette reuses SageBramble's.
 */
val SageBrambleLight = Color(0xFF7CC49A)
val WarmAmber = Color(0xFFD97706)
val WarmHoney = Color(0xFFE5A952)
val Terracotta = Color(0xFFC2592B)
val TerracottaLight = Color(0xFFE5855A)
val BerryPlum = Color(0xFF8B4D7A)
val BerryPlumLight = Color(0xFFD09BC2)
val RoseClay = Color(0xFFB93848)
val RoseClayLight = Color(0xFFF28B96)

// ---------------------------------------------------------------------------
// BRAMBLE CREAM: light syntax theme
// ---------------------------------------------------------------------------
val BrambleCreamPalette = SyntaxPalette(
    "bramble_cream",
    "Bramble Cream",
    false,
    Color(0xFFFFFDF9),
    Color(0xFFF7F1E7),
    Color(0xFFF5EDE0),
    Color(0xFFA69888),
    Color(0xFF2F6F4E),
    Color(0xFF2C241E),
    Color(0xFF8B3D7A),
    Color(0xFF246A73),
    Color(0xFF2F6F4E),
    Color(0xFFC2592B),
    Color(0xFF9C8E80),
    Color(0xFFB45309),
    Color(0xFF6F6256),
    Color(0xFFB93848),
    Color(0xFFB45309),
    Color(0xFF9E4770),
    Color(0xFFC2592B),
    Color(0x44E5A952),
    Color(0x662F6F4E)
)

// ---------------------------------------------------------------------------
// BRAMBLE NIGHT: dark companion theme
// ---------------------------------------------------------------------------
val BrambleNightPalette = SyntaxPalette(
    "bramble_dark",
    "Bramble Night",
    true,
    Color(0xFF1A221E),
    Color(0xFF141A17),
    Color(0xFF242F29),
    Color(0xFF6E8075),
    Color(0xFF7CC49A),
    Color(0xFFECE6DC),
    Color(0xFFD99BC8),
    Color(0xFF72C5C0),
    Color(0xFF84CFA0),
    Color(0xFFE58E65),
    Color(0xFF7B8B81),
    Color(0xFFE5B869),
    Color(0xFFB8B0A4),
    Color(0xFFF08A95),
    Color(0xFFE5B869),
    Color(0xFFD99BC8),
    Color(0xFFE58E65),
    Color(0x44E5B869),
    Color(0x777CC49A)
)

// ---------------------------------------------------------------------------
// FIRESIDE COZY: warm brown dark theme
// ---------------------------------------------------------------------------
val FiresideCozyPalette = SyntaxPalette(
    "fireside_cozy",
    "Fireside Study",
    true,
    Color(0xFF211C19),
    Color(0xFF1B1714),
    Color(0xFF2D2621),
    Color(0xFF76695E),
    Color(0xFFE5A952),
    Color(0xFFF3ECE2),
    Color(0xFFD98CB3),
    Color(0xFF79C4B9),
    Color(0xFF93C987),
    Color(0xFFE59560),
    Color(0xFF8A7C70),
    Color(0xFFE5B869),
    Color(0xFFBFB2A4),
    Color(0xFFE07A7A),
    Color(0xFFE5B869),
    Color(0xFFD98CB3),
    Color(0xFFE59560),
    Color(0x44E5B869),
    Color(0x777CC49A)
)

/**
 * findSyntaxPalette searches only this list, so a palette left out of it can never be found by id.
 * Because firstOrNull returns the earliest match, list order would decide the result if two ids
 * were the same; the three ids here are all different.
 */
val AllSyntaxPalettes: List<SyntaxPalette> = listOf(
    BrambleCreamPalette,
    BrambleNightPalette,
    FiresideCozyPalette
)

// Unknown ids fall back to the default light or dark palette.
fun findSyntaxPalette(id: String, fallbackDark: Boolean): SyntaxPalette =
    AllSyntaxPalettes.firstOrNull { it.id == id } ?: if (fallbackDark) BrambleNightPalette else BrambleCreamPalette
