/*
 * Handles Enter or numpad Enter on the extra price field at position index. Each press moves focus
 * to the next field, and a press on the last field submits the update.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel

internal class PembelianIndexedEnterKeyHandler(
    private val index: Int,
    private val multiFocusRequesters: List<FocusRequester>,
    private val viewModel: PembelianViewModel,
    private val multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    private val initialized: MutableState<Boolean>,
    private val mainHargaJualState: MutableState<String>,
) : Function1<KeyEvent, Boolean> {
    override operator fun invoke(event: KeyEvent) =
        if (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
            // With three fields, index 0 focuses field 1 and index 1 focuses field 2. Index 2
            // fails the check 2 < 2 and submits, and so does any index past the end.
            if (index < multiFocusRequesters.size - 1) {
                multiFocusRequesters[index + 1].requestFocus()
            } else {
                executeUpdateBarang(viewModel, pembelianScreenMainHargaJual(mainHargaJualState).toDoubleLocale(), multiPriceList.toList())
                // Clearing initialized after submitting is the same reset the Escape handler does
                // when the modal closes.
                initialized.value = false
            }
            true
        } else {
            false
        }
}
