/*
 * Hosts EDCScreen as a Voyager screen inside the scaling and gradient wrappers, wiring its back
 * action to pop this screen from the navigator.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class EDCFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                // Remembered per navigator, so EDCScreen keeps one callback across recompositions.
                val onBack: () -> Unit = remember(navigator) { { navigator.pop() } }
                EDCScreen(onBack = onBack)
            }
        }
    }
}
