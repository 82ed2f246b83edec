/*
 * Shows HakAksesScreen as a Voyager screen, wrapped in the scaling and gradient-background
 * containers, with its back action popping this screen off the navigator stack.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class HakAksesFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws unless a Voyager Navigator encloses this screen.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                HakAksesScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
