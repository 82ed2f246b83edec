package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * Voyager screen wrapping PenjualanScreen; closing pops it off the navigator, or, where it is the
 * only screen (its own window), closes the host through onCloseCompleted. The other callbacks and
 * the close request pass straight through.
 */
class PenjualanFullScreenBinding(
    private val onCartChanged: (Boolean) -> Unit = {},
    private val requestClose: MutableState<Boolean>? = null,
    private val onCloseCompleted: (() -> Unit)? = null,
) : Screen {

    @Composable
    override fun Content() {
        // Throws if this screen is shown outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox() {
            CommonGradientBackground(content = {
                PenjualanScreen(
                    onBack = remember(navigator) { { if (!navigator.pop()) onCloseCompleted?.invoke() } },
                    onCartChanged = onCartChanged,
                    requestClose = requestClose,
                    onCloseCompleted = onCloseCompleted
                )
            })
        }

    }
}
