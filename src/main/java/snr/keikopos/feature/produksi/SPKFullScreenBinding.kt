/*
 * Shows SPKScreen full-screen through Voyager, wrapped in the shared scaling box and gradient
 * background, and wires its back action to pop this screen from the navigator stack.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class SPKFullScreenBinding : Screen {

    @Composable
    override fun Content() {

        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {

                // Keyed on navigator so the lambda stays stable across recompositions.
                val onBack: () -> Unit = remember(navigator) {
                    { navigator.pop() }
                }

                SPKScreen(
                    onBack = onBack
                )
            }
        }
    }
}
