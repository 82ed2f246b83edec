/*
 * On an Escape press, closes the price update modal through the view model and clears initialized,
 * returning true to consume the event. Any other event returns false and keeps propagating.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class PembelianEscapeKeyHandler(private val viewModel: PembelianViewModel, private val initialized: MutableState<Boolean>) : Function1<KeyEvent, Boolean> {
    override operator fun invoke(event: KeyEvent) =
        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            viewModel.closePriceUpdateModal()
            initialized.value = false
            true
        } else {
            false
        }
}
