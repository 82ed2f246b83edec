/*
 * Shows PerusahaanScreen as a full-screen Voyager screen, scaled and drawn on the shared gradient
 * background; its back action pops this screen off the navigator stack.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class PerusahaanFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no navigator is provided, so this screen must be shown inside
        // a Voyager Navigator.
        val nav = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                PerusahaanScreen(
                    onBack = { nav.pop() }
                )
            }
        }
    }
}
