/*
 * Hosts KasKeluarScreen as a Voyager Screen, drawn inside ResponsiveScaleBox and
 * CommonGradientBackground.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class KasKeluarFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is provided, so this screen has to be pushed
        // from inside a Voyager Navigator, which onBack then pops.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                KasKeluarScreen(onBack = { navigator.pop() })
            }
        }
    }
}
