/*
 * Wraps BiayaScreen in the app's responsive scaling and gradient background so it can be pushed as
 * a full-screen Voyager destination.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * Voyager screen that shows BiayaScreen full screen; its back action pops this entry off the
 * navigator stack.
 */
class BiayaFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws outside a Voyager Navigator, so this screen only works when pushed
        // through one.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Back pops only this entry, returning to whatever screen pushed it.
                BiayaScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
