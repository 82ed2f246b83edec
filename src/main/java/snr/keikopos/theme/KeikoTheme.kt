/*
 * Gives composables read-only access to the AdditionalColors provided by the nearest
 * KeekoPOSTheme.
 */
package snr.keikopos.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object KeikoTheme {
    val extraColors: AdditionalColors
        @Composable
        @ReadOnlyComposable
        get() = LocalAdditionalColors.current
}
