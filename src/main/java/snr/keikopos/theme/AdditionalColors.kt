/*
 * Bundles six extra theme colors into one value, with data-class equality and copy for variants.
 */
package snr.keikopos.theme

import androidx.compose.ui.graphics.Color

data class AdditionalColors(
    val success: Color,
    val errorSoft: Color,
    val orangeMaterial: Color,
    val orangeSoft: Color,
    val textDefault: Color,
    val textSecondary: Color
)
