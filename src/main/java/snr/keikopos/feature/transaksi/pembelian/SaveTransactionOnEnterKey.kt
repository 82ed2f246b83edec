/*
 * Calls the view model's saveTransaction when Enter or numpad Enter is pressed down, and reports
 * whether it consumed the event.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class SaveTransactionOnEnterKey(
    private val viewModel: PembelianViewModel
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown) {
            if (event.key == Key.Enter || event.key == Key.NumPadEnter) {
                viewModel.saveTransaction()
                // A consumed Enter does not reach other key handlers, while every other key
                // returns false.
                return true
            }
        }
        return false
    }
}
