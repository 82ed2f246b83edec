package snr.keikopos.global.style

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The look the theme follows: Material colours or the iOS palette. */
enum class StyleVariant { Material, iOS }

/** Provided by KeekoPOSTheme; Material when no theme is above. */
val LocalStyleVariant: ProvidableCompositionLocal<StyleVariant?> = staticCompositionLocalOf { StyleVariant.Material }
