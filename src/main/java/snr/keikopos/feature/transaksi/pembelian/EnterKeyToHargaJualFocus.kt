/*
 * Key handler that requests focus on the given requester when Enter or numpad Enter goes down, and
 * returns true to consume that key.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class EnterKeyToHargaJualFocus(
    private val unitHargaJualFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
            unitHargaJualFocus.requestFocus()
            return true
        }
        // Key-up events and all other keys return false, so they pass on to other handlers.
        return false
    }
}
