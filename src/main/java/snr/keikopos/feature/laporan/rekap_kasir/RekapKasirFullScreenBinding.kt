/*
 * Wraps RekapKasirScreen as a Voyager Screen, inside a scaled gradient layout, using an injected
 * view model or one built from the session manager and repository switcher.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.global.CommonGradientBackground

class RekapKasirFullScreenBinding(
    private val viewModel: RekapKasirViewModel? = null
) : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is provided, so this screen must be shown inside
        // a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        val sessionManager = LocalSessionManager.current
        val repositorySwitcher = LocalRepositorySwitcher.current
        
        // A passed-in view model takes priority; otherwise one is created once and remembered
        // across recompositions.
        val finalViewModel = viewModel ?: remember { RekapKasirViewModel(sessionManager, repositorySwitcher) }

        ResponsiveScaleBox {
            CommonGradientBackground {
                // Back pops this screen off the navigator stack.
                RekapKasirScreen(
                    viewModel = finalViewModel,
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
