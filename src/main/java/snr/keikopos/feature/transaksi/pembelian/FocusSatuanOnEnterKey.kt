/*
 * Moves the purchase screen's focus target to Satuan when Enter or numpad Enter goes down, by
 * updating the view model's state rather than touching focus directly.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class FocusSatuanOnEnterKey(
    private val viewModel: PembelianViewModel
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown) {
            if (event.key == Key.Enter || event.key == Key.NumPadEnter) {
                viewModel.updateFocusTarget(PembelianState.FocusTarget.Satuan)
                // Returning true marks the event consumed; any other key returns false so other
                // handlers can still receive it.
                return true
            }
        }
        return false
    }
}
