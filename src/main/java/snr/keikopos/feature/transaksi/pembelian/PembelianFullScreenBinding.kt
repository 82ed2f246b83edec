/*
 * A Voyager screen that shows the purchase screen inside the shared scaling box and gradient
 * background, where going back pops the navigator.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class PembelianFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Keying remember on the navigator keeps one onBack lambda across recompositions.
                PembelianScreen(
                    onBack = remember(navigator) { { navigator.pop() } }
                )
            }
        }
    }
}
