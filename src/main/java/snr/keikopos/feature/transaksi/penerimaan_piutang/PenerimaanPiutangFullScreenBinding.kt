/*
 * Shows PenerimaanPiutangScreen as a Voyager screen, scaled inside ResponsiveScaleBox over a
 * gradient background, and pops the navigator when it asks to go back.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

@Suppress("FunctionName")
class PenerimaanPiutangFullScreenBinding : Screen {
  @Composable
  override fun Content() {
    // Throws if no Voyager Navigator is provided, so this screen must be shown through one.
    val navigator = LocalNavigator.currentOrThrow
    ResponsiveScaleBox {
      CommonGradientBackground {
        // Keyed on navigator, so the same back lambda survives recompositions and is rebuilt only
        // when the navigator changes.
        val onBack: () -> Unit = remember(navigator) { { navigator.pop() } }
        PenerimaanPiutangScreen(onBack = onBack)
      }
    }
  }
}
