/*
 * Shows the connected-account screen as a full-screen Voyager destination inside the shared
 * scaling box and gradient background, and closes it by popping the navigator.
 */
package snr.keikopos.feature.akuntansi.connected_account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class ConnectedAccountFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val nav = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Keying remember on nav keeps one back lambda across recompositions until the
                // navigator changes.
                ConnectedAccountScreen(remember(nav) { { nav.pop() } })
            }
        }
    }
}
