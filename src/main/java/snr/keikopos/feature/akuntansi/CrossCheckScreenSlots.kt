package snr.keikopos.feature.akuntansi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import snr.keikopos.feature.help.HelpButton

/**
 * Holds the help-button actions lambda once at file level, so the top app bar gets the same
 * instance on every recomposition.
 */
internal object CrossCheckScreenSlots {
    // Actions slot of the top app bar on the cross-check screen
    internal val helpAction: @Composable RowScope.() -> Unit = {
        HelpButton("Cross-Check")
    }
}
