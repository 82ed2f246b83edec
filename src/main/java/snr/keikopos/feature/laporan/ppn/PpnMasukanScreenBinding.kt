/*
 * Matches PpnKeluaranScreenBinding except that it passes PpnReportType.MASUKAN, so both screens
 * share one report UI.
 */
package snr.keikopos.feature.laporan.ppn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class PpnMasukanScreenBinding : Screen {
    @Composable
    override fun Content() {
        // A missing enclosing Navigator makes this throw rather than return null.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // The back callback is recreated only when the navigator changes, and it returns
                // by popping the stack.
                PpnReportScreen(
                    type = PpnReportType.MASUKAN,
                    onBack = remember(navigator) { { navigator.pop() } }
                )
            }
        }
    }
}
