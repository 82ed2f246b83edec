/*
 * Handles Enter or numpad Enter pressed on the main selling price field. When the extra price
 * fields have focus requesters, focus moves to the first of them. When there are none, the update
 * is submitted at once and initialized is cleared. The event is consumed in both cases.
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

internal class PembelianEnterKeyHandler(
    private val multiFocusRequesters: List<FocusRequester>,
    private val viewModel: PembelianViewModel,
    private val multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    private val initialized: MutableState<Boolean>,
    private val mainHargaJualState: MutableState<String>,
) : Function1<KeyEvent, Boolean> {
    override operator fun invoke(event: KeyEvent) =
        if (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
            if (multiFocusRequesters.isNotEmpty()) {
                multiFocusRequesters[0].requestFocus()
            } else {
                // toList hands over a copy of multiPriceList, so later edits to the snapshot list
                // do not change the list that was passed in.
                executeUpdateBarang(viewModel, pembelianScreenMainHargaJual(mainHargaJualState).toDoubleLocale(), multiPriceList.toList())
                initialized.value = false
            }
            true
        } else {
            false
        }
}
