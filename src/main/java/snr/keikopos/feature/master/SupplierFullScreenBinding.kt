package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * Voyager binding untuk menjadikan SupplierScreen sebagai FULLSCREEN
 * tanpa bottom navigation dan tanpa sidebar.
 *
 * onBack → Navigator.pop()
 */
class SupplierFullScreenBinding : Screen {

    @Composable
    override fun Content() {

        // Throws if composed outside a Voyager Navigator; back then pops just this screen.
        val nav = LocalNavigator.currentOrThrow

        // Scaling is applied outside the gradient so the background and SupplierScreen scale
        // together.
        ResponsiveScaleBox {
            CommonGradientBackground {
                SupplierScreen(
                    onBack = { nav.pop() }
                )
            }
        }
    }
}
