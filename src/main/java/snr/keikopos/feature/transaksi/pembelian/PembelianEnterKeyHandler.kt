/*
 * Treats a press of Enter as a request to check the item, calling the view model's checkBarang.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class PembelianEnterKeyHandler(
    private val viewModel: PembelianViewModel
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown counts, so one Enter press triggers one check. Any other event returns
        // false and stays unconsumed for other handlers.
        if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
            viewModel.checkBarang()
            return true
        }
        return false
    }
}
