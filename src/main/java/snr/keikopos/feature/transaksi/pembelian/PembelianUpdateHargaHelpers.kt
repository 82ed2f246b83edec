package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel

/**
 * Calculator result sets HPP first, then qty, then closes the calculator.
 */
@Composable
private fun HargaCalculatorContent(
    viewModel: PembelianViewModel,
    showCalcHarga: MutableState<Boolean>
) {
    // onBack only hides the calculator; HPP and qty keep their previous values.
    snr.keikopos.feature.shared.CalculatorHargaScreen(
        onBack = { setShowCalcHarga(showCalcHarga, false) },
        onConfirm = { finalResult, qty ->
                viewModel.onHPPChange(finalResult)
                viewModel.onQtyChange(qty)
                setShowCalcHarga(showCalcHarga, false)
                if (snr.keikopos.global.AppState.isHardwareKeyboardAvailable()) {
                    // Focus returns to the HPP field only when a hardware keyboard is present.
                    viewModel.updateFocusTarget(snr.keikopos.feature.transaksi.pembelian.PembelianState.FocusTarget.HPP)
                }
            }
        )
}

@Composable
private fun ColumnScope.HargaCalculatorCard(
    viewModel: PembelianViewModel,
    showCalcHarga: MutableState<Boolean>
) {
    // The card fills the width and wraps its height around the calculator inside it.
    snr.keikopos.global.CommonSurfaceCard(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        content = {
            HargaCalculatorContent(viewModel, showCalcHarga)
        }
    )
}

/**
 * Back closes the PPN calculator without touching HPP or qty.
 */
@Composable
private fun PpnCalculatorContent(
    viewModel: PembelianViewModel,
    showCalcPpn: MutableState<Boolean>
) {
    // The PPN calculator confirms the same way as the price calculator: HPP, then qty, then close.
    snr.keikopos.feature.shared.CalculatorPPNScreen(
        onBack = { setShowCalcPpn(showCalcPpn, false) },
        onConfirm = { finalResult, qty ->
                viewModel.onHPPChange(finalResult)
                viewModel.onQtyChange(qty)
                setShowCalcPpn(showCalcPpn, false)
                if (snr.keikopos.global.AppState.isHardwareKeyboardAvailable()) {
                    viewModel.updateFocusTarget(snr.keikopos.feature.transaksi.pembelian.PembelianState.FocusTarget.HPP)
                }
            }
        )
}

@Composable
private fun ColumnScope.PpnCalculatorCard(
    viewModel: PembelianViewModel,
    showCalcPpn: MutableState<Boolean>
) {
    // Same layout as HargaCalculatorCard, hosting the PPN calculator instead.
    snr.keikopos.global.CommonSurfaceCard(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        content = {
            PpnCalculatorContent(viewModel, showCalcPpn)
        }
    )
}

/**
 * Passes no customer-type map, unlike saveHargaCustomers, so only the main price and multi-price
 * rows are sent.
 */
private fun KeyboardActionScope.onMainHargaImeDone(
    viewModel: PembelianViewModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    initialized: MutableState<Boolean>,
    mainHargaJual: MutableState<String>
) {
    val hargaUtama = mainHargaJual.value.toDoubleLocale()
    // toList passes a plain copy, so later edits to the snapshot list do not change what was sent.
    executeUpdateBarang(viewModel, hargaUtama, multiPriceList.toList())
    // Cleared only after the update has been issued.
    initialized.value = false
}

private fun KeyboardActionScope.requestFirstMultiFocus(multiFocusRequesters: List<FocusRequester>) {
    // With no multi-price rows there is nothing to focus, so this does nothing.
    if (multiFocusRequesters.isNotEmpty()) multiFocusRequesters[0].requestFocus()
}

// --- Helpers: Harga Utama & Customer ---
private fun onMainHargaChanged(mainHargaJual: MutableState<String>, value: String) {
    // Only forwards the raw text to setMainHargaJual; nothing is parsed while typing, and a save
    // parses it later.
    setMainHargaJual(mainHargaJual, value)
}

private fun onHargaCustomerChanged(
    tipeName: String,
    hargaCustomerInputs: MutableState<Map<String, String>>,
    value: String
) {
    // Builds a new map and assigns it, so an earlier entry for tipeName is replaced and the state
    // holds a new value.
    setHargaCustomerInputs(hargaCustomerInputs, hargaCustomerInputsOf(hargaCustomerInputs) + (tipeName to value))
}

// --- Helper: Save main and customer prices ---
private fun saveHargaCustomers(
    viewModel: PembelianViewModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    initialized: MutableState<Boolean>,
    mainHargaJual: MutableState<String>,
    hargaCustomerInputs: MutableState<Map<String, String>>
) {
    val hargaUtama = mainHargaJual.value.toDoubleLocale()
    // Every customer price string is parsed with the same locale rules as the main price.
    val hargaMap = hargaCustomerInputsOf(hargaCustomerInputs).mapValues { it.value.toDoubleLocale() }
    // Customer prices travel as a map keyed by customer type name, alongside the main price and a
    // copy of the multi-price rows; initialized is cleared afterwards.
    executeUpdateBarang(viewModel, hargaUtama, multiPriceList.toList(), hargaMap)
    initialized.value = false
}

// --- Helper: Multi Price changed ---
private fun onMultiPriceChanged(
    item: BarangMultiPriceModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    idx: Int,
    newVal: String
) {
    // Typing a unit price recomputes the combined price, so hargaJual and hargaGab stay consistent
    // for the row.
    val newHarga = newVal.toDoubleLocale()
    // A missing qty counts as 1, so hargaGab equals hargaJual. Example: hargaJual 2500 with qty 12
    // gives hargaGab 30000.
    val qty1 = item.qty ?: 1.0
    // The row is replaced by a copy at idx so the SnapshotStateList reports the change; idx must
    // be a valid position in the list.
    multiPriceList[idx] = item.copy(
        hargaJual = newHarga,
        hargaGab = newHarga * qty1
    )
}

/**
 * Same commit as onMainHargaImeDone: the main price plus the multi-price rows, with no
 * customer-type map.
 */
private fun KeyboardActionScope.onMultiPriceImeDone(
    viewModel: PembelianViewModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    initialized: MutableState<Boolean>,
    mainHargaJual: MutableState<String>
) {
    val hargaUtama = mainHargaJual.value.toDoubleLocale()
    executeUpdateBarang(viewModel, hargaUtama, multiPriceList.toList())
    initialized.value = false
}

private fun KeyboardActionScope.focusNextMultiPrice(
    idx: Int,
    multiFocusRequesters: List<FocusRequester>
) {
    // The last field has no next field, so focus stays where it is.
    if (idx < multiFocusRequesters.size - 1) {
        // Requests the requester at idx + 1, so the requesters must follow row order.
        multiFocusRequesters[idx + 1].requestFocus()
    }
}

/**
 * The inverse of onMultiPriceChanged: editing the combined price keeps it as parsed and derives
 * the unit price from it.
 */
private fun onMultiPriceGabChanged(
    item: BarangMultiPriceModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    idx: Int,
    newVal: String
) {
    val newHargaGab = newVal.toDoubleLocale()
    val qty1 = item.qty ?: 1.0
    // A zero qty would divide by zero, so the unit price falls back to 0 instead. Example:
    // hargaGab 30000 with qty 12 gives hargaJual 2500.
    val newHarga = if (qty1 != 0.0) {
        newHargaGab / qty1
    } else 0.0
    multiPriceList[idx] = item.copy(
        hargaJual = newHarga,
        hargaGab = newHargaGab
    )
}

// --- Helper: Save main and customer prices ---
private fun saveHargaCustomersOnDone(
    viewModel: PembelianViewModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    initialized: MutableState<Boolean>,
    mainHargaJual: MutableState<String>,
    hargaCustomerInputs: MutableState<Map<String, String>>
) {
    // Same steps as saveHargaCustomers: the main price, a multi-price copy and the parsed customer
    // map go to executeUpdateBarang, then initialized is cleared.
    val hargaUtama = mainHargaJual.value.toDoubleLocale()
    val hargaMap = hargaCustomerInputsOf(hargaCustomerInputs).mapValues { it.value.toDoubleLocale() }
    executeUpdateBarang(viewModel, hargaUtama, multiPriceList.toList(), hargaMap)
    initialized.value = false
}
