/*
 * Defines top-level Compose color constants for several palettes: a dark set, a light set, shared
 * accents, and iOS-style light and dark sets. Each Color(Long) literal is read as ARGB, so the
 * first byte is alpha and anything below FF is translucent. A few values are derived from or
 * repeat others. Lower-case getter aliases at the end forward to the capitalised tokens, so they
 * always return the current value.
 */
package snr.keikopos.theme

import androidx.compose.ui.graphics.Color

// Dark Premium palette
val DarkBackground = Color(0xFF161519)
val Night800 = Color(0xFF191A1C)
val Night700 = Color(0xFF0F2138)
val SurfaceDark = Color(0xFF232E3F)
val SurfaceDarkAlt = Color(0xFF2F3C51)
/**
 * Primary also feeds AccentGlow and the lower-case primary alias, so changing it shifts both.
 */
val Primary = Color(0xFF4FC3F7)
/**
 * This has the same value as OrangeMaterial but is a separate constant, so editing one leaves the
 * other unchanged.
 */
val Secondary = Color(0xFFFF9800)
val Violet = Color(0xFF8B78FF)
val NeonAqua = Color(0xFF6CD6FF)
val TextHighDark = Color(0xFFF2F6FF)
val TextMediumDark = Color(0xFFB7C6DE)
val TextMutedDark = Color(0xFF8F9DB6)
val ErrorSoft = Color(0xFFFF7A90)
val SuccessSoft = Color(0xFF41D39B)

// Light Neo palette
val LightBackground = Color(0xDAF5F7FA)
val LightSurface = Color(0xFFF7F8FA)
val LightSurfaceAlt = Color(0xFFE1E6ED)
val LightOnSurface = Color(0xFF1B1B1F)
val LightOnSurfaceVariant = Color(0xFF44474E)
val OrangeMaterial = Color(0xFFFF9800)
val OrangeSoft = Color(0xFFFFE0B2)

// Derived / effects
val AccentGlow = Primary.copy(alpha = 0.24f) // Glow for primary elements in dark

// Additional token aliases for design system consistency
val SurfaceDarkLow = Color(0xFF0E1626) // Subtle lowered surface in dark mode
val SurfaceDarkHigh = Color(0xFF2C394C) // Higher elevation surface in dark mode
val TextHighDarkMuted = Color(0xFFD1D9E6) // Slightly muted high contrast text (dark)
val LightSurfaceLow = Color(0xFFF0F4F8) // Lower surface in light mode
val SurfacePurplePastel = Color(0xFFEBE8FF) // Utility card bg
val SurfacePinkPastel = Color(0xFFFCE4EC) // Utility card bg
val SurfaceBluePastel = Color(0xFFE1F5FE) // Utility card bg

// iOS-inspired light/dark palettes
val IosLightBackground = Color(0xFFF2F2F7)
val IosLightSurface = Color(0xFFFFFFFF)
/**
 * This has the same value as IosLightSurface, unlike the dark set, where the secondary surface
 * differs from the main one.
 */
val IosLightSurfaceSecondary = Color(0xFFFFFFFF)
/**
 * This matches IosLightBlue, just as IosDarkPrimary matches IosDarkBlue, so each pair must be
 * edited together to stay in step.
 */
val IosLightPrimary = Color(0xFF007AFF)
val IosLightLabel = Color(0xFF000000)
/**
 * Secondary and tertiary labels share one RGB value and differ only in alpha, so their final look
 * depends on the surface drawn beneath them.
 */
val IosLightSecondaryLabel = Color(0x993C3C43)
val IosLightTertiaryLabel = Color(0x4D3C3C43)
val IosLightSeparator = Color(0x333C3C43)
val IosLightFill = Color(0x1A787880)

val IosLightRed = Color(0xFFFF3B30)
val IosLightOrange = Color(0xFFFF9500)
val IosLightYellow = Color(0xFFFFCC00)
val IosLightGreen = Color(0xFF34C759)
val IosLightMint = Color(0xFF00C7BE)
val IosLightTeal = Color(0xFF30B0C7)
val IosLightCyan = Color(0xFF32ADE6)
val IosLightBlue = Color(0xFF007AFF)
val IosLightIndigo = Color(0xFF5856D6)
val IosLightPurple = Color(0xFFAF52DE)
val IosLightPink = Color(0xFFFF2D55)

val IosDarkBackground = Color(0xFF161618)
val IosDarkSurface = Color(0xFF262628)
val IosDarkSurfaceSecondary = Color(0xFF343436)
val IosDarkPrimary = Color(0xFF0A84FF)
val IosDarkLabel = Color(0xFFFFFFFF)
val IosDarkSecondaryLabel = Color(0x99EBEBF5)
val IosDarkTertiaryLabel = Color(0x4DEBEBF5)
val IosDarkSeparator = Color(0x99545458)
val IosDarkFill = Color(0x33787880)

val IosDarkRed = Color(0xFFFF453A)
val IosDarkOrange = Color(0xFFFF9F0A)
val IosDarkYellow = Color(0xFFFFD60A)
val IosDarkGreen = Color(0xFF30D158)
val IosDarkMint = Color(0xFF63E6E2)
val IosDarkTeal = Color(0xFF40C8E0)
val IosDarkCyan = Color(0xFF64D2FF)
val IosDarkBlue = Color(0xFF0A84FF)
val IosDarkIndigo = Color(0xFF5E5CE6)
val IosDarkPurple = Color(0xFFBF5AF2)
val IosDarkPink = Color(0xFFFF375F)

// Lower-case names some screens import; they read the capitalised tokens above.
@get:JvmName("primaryAlias") val primary: Color get() = Primary
/**
 * Each alias carries its own JvmName because its JVM getter would otherwise be named like the
 * capitalised constant's getter (getPrimary for both), and the two would clash in the same file
 * class.
 */
@get:JvmName("neonAquaAlias") val neonAqua: Color get() = NeonAqua
@get:JvmName("successSoftAlias") val successSoft: Color get() = SuccessSoft
@get:JvmName("errorSoftAlias") val errorSoft: Color get() = ErrorSoft
@get:JvmName("violetAlias") val violet: Color get() = Violet
@get:JvmName("orangeMaterialAlias") val orangeMaterial: Color get() = OrangeMaterial
@get:JvmName("orangeSoftAlias") val orangeSoft: Color get() = OrangeSoft
