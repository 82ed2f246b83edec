/*
 * Shows ReturJualScreen as a Voyager Screen inside a responsive scale box and gradient background,
 * and makes its back action pop this screen off the navigator.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class ReturJualFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is provided, so this screen must be pushed
        // inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                ReturJualScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
