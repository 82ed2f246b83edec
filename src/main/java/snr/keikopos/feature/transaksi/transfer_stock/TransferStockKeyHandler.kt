/*
 * Key listener for transfer stock item entry, acting only on key-down: Enter adds the item typed
 * in the code field and F5 opens the item search dialog, returning true to consume the event.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class TransferStockKeyHandler(
    private val viewModel: TransferStockViewModel,
    private val showCariBarang: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Ignoring key-up keeps each press from firing twice.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Enter, Key.NumPadEnter -> {
                viewModel.addFromKodeInput()
                true
            }
            Key.F5 -> {
                showCariBarang.value = true
                true
            }
            else -> false
        }
    }
}
