/*
 * Shows ProsesJurnalScreen as a Voyager screen, scaled responsively over a gradient background,
 * with the back action popping this screen off the navigator stack.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class ProsesJurnalFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // Throws unless a Voyager Navigator encloses this screen.
        val nav = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                ProsesJurnalScreen(
                    onBack = { nav.pop() }
                )
            }
        }
    }
}
