/*
 * Either gets a number or checks the item, then moves focus to the name field.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.global.AppState
import snr.keikopos.models.BarangModel

suspend fun checkBarangAndFocus(
    getNum: suspend () -> Unit,
    checkBarang: suspend () -> Unit,
    focusNama: FocusRequester,
    barang: MutableState<BarangModel>
) {
    if (barang.value.kode.isEmpty()) getNum() else checkBarang()
    // Focus is requested only after the chosen call returns, and only when a hardware keyboard is
    // present.
    if (AppState.isHardwareKeyboardAvailable()) focusNama.requestFocus()
}
