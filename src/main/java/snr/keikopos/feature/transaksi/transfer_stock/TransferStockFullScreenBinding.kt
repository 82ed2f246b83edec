/*
 * Voyager screen that wraps the transfer stock screen in the shared scaling box and gradient
 * background, and pops itself off the navigator stack when the user goes back.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class TransferStockFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails if no Voyager navigator is provided above this screen in the
        // composition.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                // Panggil layar utama
                // Parameter onBack adalah fungsi yang akan dipanggil saat tombol "Back" ditekan
                TransferStockScreen(
                    onBack = {
                        navigator.pop()
                    }
                )
            }
        }
    }
}
