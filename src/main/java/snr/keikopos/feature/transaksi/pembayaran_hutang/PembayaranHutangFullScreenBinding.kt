/*
 * Shows PembayaranHutangScreen as a Voyager Screen inside ResponsiveScaleBox and
 * CommonGradientBackground, popping itself off the navigator stack on back.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class PembayaranHutangFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Voyager Navigator encloses this screen, so it must be
        // shown through a Navigator.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                PembayaranHutangScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
