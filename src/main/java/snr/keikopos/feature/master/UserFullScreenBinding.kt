/*
 * Shows UserScreen as a Voyager screen inside a responsive scaling box and gradient background,
 * with its back action popping the navigator.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class UserFullScreenBinding : Screen {

    @Composable
    override fun Content() {

        // Throws if no Voyager Navigator provides this screen.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {

                // Keyed on navigator, so UserScreen gets the same onBack across recompositions
                // until the navigator changes.
                val onBack: () -> Unit = remember(navigator) {
                    { navigator.pop() }
                }

                UserScreen(
                    onBack = onBack
                )
            }
        }
    }
}
