/*
 * Behaves exactly as SaveTransactionOnEnterKey: a KeyDown of Enter or numpad Enter saves the
 * transaction and returns true.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class SaveTransactionOnEnterKey2(
    private val viewModel: PembelianViewModel
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        if (it.type == KeyEventType.KeyDown) {
            if (it.key == Key.Enter || it.key == Key.NumPadEnter) {
                viewModel.saveTransaction()
                return true
            }
        }
        // Key releases and all other keys return false without saving.
        return false
    }
}
