/*
 * Hosts JurnalUmumScreen as a Voyager screen inside a responsive scaling box and gradient
 * background, and its back callback pops this screen from the navigator.
 */
package snr.keikopos.feature.akuntansi.jurnal_umum

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class JurnalUmumFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // Fails with an exception when no Navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                JurnalUmumScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
