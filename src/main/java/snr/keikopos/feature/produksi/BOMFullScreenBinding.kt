/*
 * Hosts BOMScreen as a Voyager screen inside scaling and gradient wrappers, with BOMScreen's back
 * action popping the current navigator.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class BOMFullScreenBinding() : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Keying remember on navigator keeps one lambda instance across recompositions, so
                // BOMScreen gets a stable callback until the navigator changes.
                val onBack: () -> Unit = remember(navigator) { { navigator.pop() } }
                BOMScreen(onBack)
            }
        }
    }
}
