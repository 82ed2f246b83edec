/*
 * Shows ReturBeliScreen as a Voyager screen, scaled responsively over a gradient background, and
 * passes it a back action that pops this screen off the navigator.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class ReturBeliFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager navigator is provided, so this screen must be shown
        // from inside a Navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                ReturBeliScreen(onBack = { navigator.pop() })
            }
        }
    }
}
