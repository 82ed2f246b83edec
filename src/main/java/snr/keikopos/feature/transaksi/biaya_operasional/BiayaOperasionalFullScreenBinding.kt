/*
 * Hosts BiayaOperasionalScreen as a Voyager Screen, wrapped in ResponsiveScaleBox and
 * CommonGradientBackground.
 */
package snr.keikopos.feature.transaksi.biaya_operasional

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class BiayaOperasionalFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is in the composition, so this screen must be
        // shown inside one.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                // Back pops this screen off the navigator stack.
                BiayaOperasionalScreen(
                    onBack   = { navigator.pop() },
                )
            }
        }
    }
}
