/*
 * Holds two fixed composable slots for the BOM screen: the default-BOM label and the help action.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import snr.keikopos.feature.help.HelpButton

/**
 * Holds composable lambdas built once and reused by BOMScreen, so no new lambda instance is
 * created on each recomposition.
 */
internal object BOMScreenSlots {
    val defaultBomLabel: @Composable () -> Unit = {
        Text(text = "— Default (ikuti SPK)")
    }
    /**
     * The RowScope receiver lets this lambda fill a row-scoped actions slot.
     */
    val helpAction: @Composable RowScope.() -> Unit = {
        HelpButton("BOM")
    }
}
