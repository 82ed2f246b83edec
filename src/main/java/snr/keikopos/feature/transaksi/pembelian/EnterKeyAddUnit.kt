/*
 * Key handler that calls the add callback with the stored index when Enter or numpad Enter goes
 * down. The callback runs only if the quantity text captured at construction parses to a number
 * above zero.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class EnterKeyAddUnit(
    private val unitInputQty: String,
    private val onAddUnit: (Int) -> Unit,
    private val originalIndex: Int
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
            val qtyDouble = unitInputQty.toDoubleOrNull()
            if (qtyDouble != null && qtyDouble > 0) {
                onAddUnit(originalIndex)
            }
            // Enter is consumed even when the quantity is rejected, such as "0" or "abc", so no
            // other handler acts on it.
            return true
        }
        return false
    }
}
