/*
 * Hosts KasMasukScreen as a Voyager Screen, with the same scaling and gradient wrappers as
 * KasKeluarFullScreenBinding.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class KasMasukFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // onBack pops this screen off the navigator stack, which returns to whichever
                // screen pushed it.
                KasMasukScreen(onBack = { navigator.pop() })
            }
        }
    }
}
