/*
 * Shows BarangMultiPriceScreen as a Voyager screen for one item, inside the same scaling box and
 * gradient background; going back pops this screen off the navigator.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class BarangMultiPriceFullScreenBinding(
    private val barangKode: String,
    private val hargaJualDasar: Double
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Both values are set when this screen is built, so showing another item or base
                // price needs a new instance pushed.
                BarangMultiPriceScreen(
                    barangKode = barangKode,
                    hargaJualDasar = hargaJualDasar,
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
