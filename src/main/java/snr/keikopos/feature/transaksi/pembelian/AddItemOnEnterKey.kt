/*
 * Turns an Enter or numpad Enter press into a call to the view model's addItem, as a (KeyEvent) ->
 * Boolean function object.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class AddItemOnEnterKey(
    private val viewModel: PembelianViewModel
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // KeyUp and other event types fall through to false, so one press adds one item.
        if (event.type == KeyEventType.KeyDown) {
            if (event.key == Key.Enter || event.key == Key.NumPadEnter) {
                viewModel.addItem()
                return true
            }
        }
        return false
    }
}
