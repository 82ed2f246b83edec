/*
 * Hosts BilyetGiroScreen as a Voyager Screen inside ResponsiveScaleBox and
 * CommonGradientBackground, with back popping it off the navigator stack.
 */
package snr.keikopos.feature.transaksi.bilyet_giro

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class BilyetGiroFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws if this screen is composed outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                BilyetGiroScreen(
                    onBack   = { navigator.pop() }
                )
            }
        }
    }
}
