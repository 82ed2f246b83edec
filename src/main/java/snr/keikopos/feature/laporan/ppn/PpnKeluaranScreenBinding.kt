/*
 * Wraps PpnReportScreen as a Voyager Screen for the KELUARAN report type, placing it inside
 * ResponsiveScaleBox and CommonGradientBackground.
 */
package snr.keikopos.feature.laporan.ppn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class PpnKeluaranScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails when no Voyager Navigator encloses this screen.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Remembering the back lambda keyed on navigator keeps one callback instance
                // across recompositions; invoking it pops this screen.
                PpnReportScreen(
                    type = PpnReportType.KELUARAN,
                    onBack = remember(navigator) { { navigator.pop() } }
                )
            }
        }
    }
}
