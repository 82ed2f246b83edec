/*
 * Connects the purchase sheet UI to PembelianViewModel. A composable wraps the form in a card
 * whose key handler sees key events before the form does, and private helpers route pick and edit
 * callbacks. Barang picks and additions branch on state.ocrFindIndex, where a non-negative value
 * means an OCR row is being matched. Edit helpers write into MutableState holders owned by the
 * caller, and the price helpers drop any non-digit characters.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel

// Content of the purchase sheet: a surface card that handles key events before its children
// and hosts the purchase form.
@Composable
private fun ColumnScope.PembelianSheet(
    viewModel: PembelianViewModel,
    initialized: MutableState<Boolean>,
    state: PembelianState,
    multiPriceList: SnapshotStateList<Any>,
    mainHargaJualDelegate: MutableState<String>,
    hargaJualFocus: FocusRequester,
    multiFocusRequesters: List<FocusRequester>
) {
    CommonSurfaceCard(
        Modifier.fillMaxWidth().wrapContentHeight().onPreviewKeyEvent(remember(viewModel) { pembelianSheetKeyHandler(viewModel, initialized) })
    ) {
        PembelianSheetForm(state, multiPriceList, mainHargaJualDelegate, hargaJualFocus, multiFocusRequesters, viewModel, initialized)
    }
}

// While an OCR row is being matched, the chosen barang goes to that row instead of the cart.
private fun onBarangPicked(state: PembelianState, viewModel: PembelianViewModel, barang: v_BarangModel) {
    // Any negative index, such as -1, takes the normal cart path.
    if (state.ocrFindIndex >= 0) {
        viewModel.onOcrBarangSelected(barang)
    } else {
        viewModel.onBarangSelected(barang)
    }
}

private fun onMultipleBarangsPicked(viewModel: PembelianViewModel, items: Map<v_BarangModel, Int>) {
    viewModel.addMultipleBarangs(items)
}

private fun onSupplierPicked(viewModel: PembelianViewModel, supplier: SupplierModel) {
    viewModel.onSupplierSelected(supplier)
}

private fun onBarangAdded(state: PembelianState, viewModel: PembelianViewModel, barang: v_BarangModel) {
    if (state.ocrFindIndex >= 0) {
        viewModel.onOcrBarangAdded(barang)
    } else {
        // Only on the non-OCR path is the add-barang form closed here, after the new barang is
        // selected.
        viewModel.onBarangSelected(barang)
        viewModel.closeAddBarang()
    }
}

/**
 * Name, satuan and jenis edits are stored exactly as typed, without filtering.
 */
private fun onEditNamaChange(editNamaDelegate: MutableState<String>, it: String) {
    editNamaDelegate.value = it
}

private fun onEditSatuanChange(editSatuanDelegate: MutableState<String>, it: String) {
    editSatuanDelegate.value = it
}

private fun onEditJenisChange(editJenisDelegate: MutableState<String>, it: String) {
    editJenisDelegate.value = it
}

// Price fields keep only digits.
private fun onEditHppChange(editHppDelegate: MutableState<String>, it: String) {
    // For example, "12.500" becomes "12500", and input with no digits leaves an empty string.
    editHppDelegate.value = it.filter { c -> c.isDigit() }
}

private fun onEditHargaChange(editHargaDelegate: MutableState<String>, it: String) {
    editHargaDelegate.value = it.filter { c -> c.isDigit() }
}
