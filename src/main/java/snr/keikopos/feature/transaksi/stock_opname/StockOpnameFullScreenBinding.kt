/*
 * Shows the stock opname screen as a Voyager destination, wrapped in the shared responsive scaling
 * box and gradient background.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class StockOpnameFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // Throws when no Voyager Navigator is provided, so this screen must be shown inside one.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                // Remembering per navigator keeps the lambda stable across recompositions; calling
                // it pops this screen.
                StockOpnameScreen(
                    onBack = remember(navigator) {
                        {
                            navigator.pop()
                        }
                    }
                )
            }
        }
    }
}
