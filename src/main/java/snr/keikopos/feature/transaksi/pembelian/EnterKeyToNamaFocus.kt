/*
 * Enter key handler that requests focus on the given requester only when the barcode text captured
 * at construction is not blank.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class EnterKeyToNamaFocus(
    private val unitInputBarcode: String,
    private val unitNamaFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
            if (unitInputBarcode.isNotBlank()) {
                unitNamaFocus.requestFocus()
            }
            // Enter is consumed even when the barcode is blank, including text of only spaces, so
            // focus stays where it is.
            return true
        }
        return false
    }
}
