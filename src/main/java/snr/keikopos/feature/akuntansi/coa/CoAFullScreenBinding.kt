/*
 * Presents CoAScreen as a Voyager Screen inside a scaling box and gradient background, and
 * dismissing it pops this screen from the navigator.
 */
package snr.keikopos.feature.akuntansi.coa

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class CoAFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws unless this screen is hosted inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            // GUNAKAN GRADASI
            CommonGradientBackground {
                CoAScreen(
                    onDismiss = { navigator.pop() }
                )
            }
        }
    }
}
