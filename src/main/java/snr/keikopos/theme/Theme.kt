/*
 * Builds the app's Material 3 theme: KeekoPOSTheme picks one of four color schemes from the dark
 * flag and the style variant, and builds a matching AdditionalColors set. Material schemes take a
 * caller-supplied primary and derive most on-colors through autoOnColor, which compares WCAG
 * contrast ratios from contrastRatio. iOS schemes use fixed colors with white on-colors. The
 * chosen AdditionalColors and style variant are provided through CompositionLocals around
 * MaterialTheme, so descendants read them via KeikoTheme.extraColors and LocalStyleVariant.
 * LocalAdditionalColors falls back to light Material colors when no theme wraps the caller.
 */
package snr.keikopos.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import snr.keikopos.global.style.LocalStyleVariant
import snr.keikopos.global.style.StyleVariant

/**
 * Contraste WCAG entre dos colores (relación 1..21).
 */
private fun contrastRatio(a: Color, b: Color): Float {
    // Adding 0.05 to each relative luminance keeps the ratio finite for pure black. White against
    // black gives 1.05 / 0.05 = 21, the top of the range.
    val l1 = a.luminance() + 0.05f
    val l2 = b.luminance() + 0.05f
    // Dividing the larger value by the smaller makes the result at least 1 and independent of
    // argument order. For example, luminances 0.5 and 0 give 0.55 / 0.05 = 11.
    return if (l1 > l2) l1 / l2 else l2 / l1
}

/**
 * Elige automáticamente el color de texto (oscuro o claro) con mejor contraste sobre un fondo.
 */
private fun autoOnColor(background: Color): Color {
    val onDark = Color(0xFF1C1B1F)  // casi negro
    val onLight = Color(0xDAF5F7FA) // casi blanco
    val cDark  = contrastRatio(background, onDark)
    val cLight = contrastRatio(background, onLight)
    // On a tie the dark text wins because of >=. The choice is made per call, so each scheme entry
    // passed through here follows its own background.
    return if (cDark >= cLight) onDark else onLight
}

/**
 * This local is static, so replacing the provided value recomposes the whole subtree under the
 * provider rather than tracking individual readers. The default below is used only when no
 * KeekoPOSTheme encloses the reader, and it holds the light Material text colors.
 */
val LocalAdditionalColors: ProvidableCompositionLocal<AdditionalColors> = staticCompositionLocalOf {
    AdditionalColors(
        success = SuccessSoft,
        errorSoft = ErrorSoft,
        orangeMaterial = OrangeMaterial,
        orangeSoft = OrangeSoft,
        textDefault = LightOnSurface,
        textSecondary = LightOnSurfaceVariant
    )
}

/**
 * Esquema **Material 3** (light) con Primary parametrizable.
 */
private fun createMaterialLightColorScheme(primary: Color = Primary) = lightColorScheme(
    // Primary
    primary = primary,
    onPrimary = autoOnColor(primary),
    primaryContainer = LightSurfaceAlt,
    onPrimaryContainer = autoOnColor(LightSurfaceAlt),
    // Secondary
    secondary = Secondary,
    onSecondary = autoOnColor(Secondary),
    // Tertiary
    tertiary = Violet,
    onTertiary = autoOnColor(Violet),
    // Surfaces / Background
    background = LightBackground,
    onBackground = LightOnSurface,
    surface = LightSurface,
    onSurface = LightOnSurface,
    surfaceVariant = LightSurfaceAlt,
    onSurfaceVariant = LightOnSurfaceVariant,
    // Utility
    outlineVariant = LightSurfaceLow,
    outline = Color(0xFF7A879A),
    error = ErrorSoft,
    onError = autoOnColor(ErrorSoft)
)

/**
 * Esquema **Material 3** (dark) con Primary parametrizable.
 */
private fun createMaterialDarkColorScheme(primary: Color = Primary) = darkColorScheme(
    // Primary
    primary = primary,
    onPrimary = autoOnColor(primary),
    primaryContainer = primary.copy(alpha = 0.7f),
    onPrimaryContainer = autoOnColor(primary.copy(alpha = 0.7f)),
    // Secondary
    secondary = Secondary,
    onSecondary = autoOnColor(Secondary),
    // Tertiary
    tertiary = Violet,
    onTertiary = autoOnColor(Violet),
    // Surfaces / Background
    background = DarkBackground,
    onBackground = TextHighDark,
    surface = SurfaceDark,
    onSurface = TextHighDark,
    surfaceVariant = SurfaceDarkLow,
    onSurfaceVariant = TextMediumDark,
    // Utility
    outlineVariant = SurfaceDarkHigh,
    outline = TextMutedDark,
    error = ErrorSoft,
    onError = autoOnColor(ErrorSoft)
)

// ═══════════════════════════════════════════════════════════════════════════
// iOS COLOR SCHEMES
// ═══════════════════════════════════════════════════════════════════════════

/**
 * iOS Dark Color Scheme
 */
private fun createIosDarkColorScheme() = darkColorScheme(
    // Primary
    primary = IosDarkPrimary,
    onPrimary = Color.White,
    primaryContainer = IosDarkPrimary.copy(alpha = 0.2f),
    onPrimaryContainer = IosDarkPrimary,
    // Secondary
    secondary = IosDarkBlue,
    onSecondary = Color.White,
    // Tertiary (iOS Indigo)
    tertiary = IosDarkIndigo,
    onTertiary = Color.White,
    // Backgrounds
    background = IosDarkBackground,
    onBackground = IosDarkLabel,
    surface = IosDarkSurface,
    onSurface = IosDarkLabel,
    surfaceVariant = IosDarkSurfaceSecondary,
    onSurfaceVariant = IosDarkSecondaryLabel,
    // Utilities
    outlineVariant = IosDarkSeparator,
    outline = IosDarkTertiaryLabel,
    error = IosDarkRed,
    onError = Color.White
)

/**
 * iOS Light Color Scheme
 */
private fun createIosLightColorScheme() = lightColorScheme(
    // Primary
    primary = IosLightPrimary,
    onPrimary = Color.White,
    primaryContainer = IosLightPrimary.copy(alpha = 0.15f),
    onPrimaryContainer = IosLightPrimary,
    // Secondary
    secondary = IosLightBlue,
    onSecondary = Color.White,
    // Tertiary (iOS Indigo)
    tertiary = IosLightIndigo,
    onTertiary = Color.White,
    // Backgrounds
    background = IosLightBackground,
    onBackground = IosLightLabel,
    surface = IosLightSurface,
    onSurface = IosLightLabel,
    surfaceVariant = IosLightSurfaceSecondary,
    onSurfaceVariant = IosLightSecondaryLabel,
    // Utilities
    outlineVariant = IosLightSeparator,
    outline = IosLightTertiaryLabel,
    error = IosLightRed,
    onError = Color.White
)

/**
 * Content must be composed inside this function to see the chosen scheme and both locals.
 * primaryColor affects only the Material schemes, and a null styleVariant is treated like
 * Material.
 */
@Composable
fun KeekoPOSTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    primaryColor: Color = Primary,
    styleVariant: StyleVariant? = StyleVariant.Material,
    content: @Composable () -> Unit
) {
    // Selección de ColorScheme según estilo
    val colorScheme = when {
        // The iOS cases are tested first because the two later branches check only darkTheme.
        // Material and null both fall through to those branches, and primaryColor is ignored for
        // iOS.
        darkTheme && styleVariant == StyleVariant.iOS -> createIosDarkColorScheme()
        !darkTheme && styleVariant == StyleVariant.iOS -> createIosLightColorScheme()
        darkTheme -> createMaterialDarkColorScheme(primaryColor)
        else -> createMaterialLightColorScheme(primaryColor)
    }

    // Colores adicionales específicos por estilo
    val additionalColors = AdditionalColors(
        success = when (styleVariant) {
            // Under else, Material and null share the non-iOS success color whatever the value of
            // darkTheme.
            StyleVariant.iOS -> if (darkTheme) IosDarkGreen else IosLightGreen
            else -> SuccessSoft
        },
        errorSoft = when (styleVariant) {
            StyleVariant.iOS -> if (darkTheme) IosDarkRed else IosLightRed
            else -> ErrorSoft
        },
        orangeMaterial = OrangeMaterial,
        orangeSoft = OrangeSoft,
        textDefault = when (styleVariant) {
            // This when lists iOS, Material and null explicitly with no else. Adding a
            // StyleVariant value therefore fails to compile until it is handled here and in the
            // textSecondary branch.
            StyleVariant.iOS -> if (darkTheme) IosDarkLabel else IosLightLabel
            StyleVariant.Material, null -> if (darkTheme) TextHighDark else LightOnSurface
        },
        textSecondary = when (styleVariant) {
            StyleVariant.iOS -> if (darkTheme) IosDarkSecondaryLabel else IosLightSecondaryLabel
            StyleVariant.Material, null -> if (darkTheme) TextMediumDark else LightOnSurfaceVariant
        }
    )

    // Proveer el estilo como CompositionLocal
    androidx.compose.runtime.CompositionLocalProvider(
        LocalAdditionalColors provides additionalColors,
        LocalStyleVariant provides styleVariant
    ) {
        // MaterialTheme sits inside the provider so content sees the chosen colorScheme, the
        // shared Typography and both locals together.
        androidx.compose.material3.MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}
