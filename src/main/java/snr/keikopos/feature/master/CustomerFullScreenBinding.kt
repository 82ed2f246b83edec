package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * Screen yang menampilkan CustomerScreen secara full-page di dalam
 * [ResponsiveScaleBox] dan [CommonGradientBackground]; tombol kembali
 * mem-pop navigator.
 */
class CustomerFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // Throws if this screen is shown outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Back only pops this screen, returning to whatever screen pushed it.
                CustomerScreen(onBack = { navigator.pop() })
            }
        }
    }
}
