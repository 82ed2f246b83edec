/*
 * Wraps UangMukaSupplierScreen as a Voyager Screen so it can be pushed onto a navigator, framed by
 * ResponsiveScaleBox and CommonGradientBackground, with the back action popping it off.
 */
package snr.keikopos.feature.transaksi.uang_muka_supplier

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class UangMukaSupplierFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws during composition if no Voyager Navigator is provided above this
        // screen.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                UangMukaSupplierScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
