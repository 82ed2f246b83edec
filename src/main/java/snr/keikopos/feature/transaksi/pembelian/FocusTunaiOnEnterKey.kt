/*
 * Same Enter handling as the Satuan handler, but it sets the view model's focus target to Tunai.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class FocusTunaiOnEnterKey(
    private val viewModel: PembelianViewModel
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown reacts, so releasing the key does not set the target a second time.
        if (event.type == KeyEventType.KeyDown) {
            if (event.key == Key.Enter || event.key == Key.NumPadEnter) {
                viewModel.updateFocusTarget(PembelianState.FocusTarget.Tunai)
                return true
            }
        }
        return false
    }
}
