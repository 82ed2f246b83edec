/*
 * Holds the Compose bodies for the purchase screen's modal sheets (editing a cart line, choosing a
 * supplier, choosing goods, adding new goods) and the cart list rows. Each body mostly forwards
 * its parameters to a shared component. The two search bodies wrap onSelect so that a single pick
 * also closes the sheet.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.feature.shared.CariSupplier
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel

/**
 * Puts the item edit form inside a CommonSurfaceCard. Every value, change callback and focus
 * requester goes unchanged, in the same order, to editPembelianItemModalLambda80, so both
 * parameter lists have to stay in step.
 */
@Composable
private fun ColumnScope.editPembelianItemModalLambda8(
    item: BeliDetailModel,
    onHPPChange: (String) -> Unit,
    onQtyChange: (String) -> Unit,
    qtyEditFocus: FocusRequester,
    qtyValue: String,
    hppEditFocus: FocusRequester,
    hppValue: String,
    satuanValue: String,
    availableSatuans: List<String>,
    onSatuanChange: (String) -> Unit,
    satuanEditFocus: FocusRequester,
    discEditFocus: FocusRequester,
    discountValue: String,
    onDiscountChange: (String) -> Unit,
    lokasiValue: String,
    availableLokasis: List<String>,
    onLokasiChange: (String) -> Unit,
    lokasiEditFocus: FocusRequester,
    onSave: () -> Unit,
    onClose: () -> Unit
) {
    CommonSurfaceCard(
        content = {
            editPembelianItemModalLambda80(
                item, onHPPChange, onQtyChange, qtyEditFocus, qtyValue,
                hppEditFocus, hppValue, satuanValue, availableSatuans, onSatuanChange,
                satuanEditFocus, discEditFocus, discountValue, onDiscountChange, lokasiValue,
                availableLokasis, onLokasiChange, lokasiEditFocus, onSave,
                onClose
            )
        }
    )
}

/**
 * onClose is passed through unwrapped, so dismissing the sheet without choosing never calls
 * onSelect.
 */
@Composable
private fun ColumnScope.findSupplierModalLambda2(
    onClose: () -> Unit,
    onSelect: (SupplierModel) -> Unit
) {

    // Pass the chosen supplier on, then close the sheet
    val onItemSelected = { item: SupplierModel ->
        onSelect(item)
        onClose()
    }

    CariSupplier(
        onClose = onClose,
        onItemSelected = onItemSelected,
    )
}

/**
 * Single picks go through the onItemSelected wrapper, which reports the pick and then closes the
 * sheet. onMultiSelect is passed unwrapped, so this body does not close the sheet after a
 * multi-pick.
 */
@Composable
private fun ColumnScope.findBarangModalLambda2(
    currentLokasi: String,
    initialSearch: String,
    onClose: () -> Unit,
    onSelect: (v_BarangModel) -> Unit,
    multiSelect: Boolean,
    onMultiSelect: (List<v_BarangModel>) -> Unit
) {

    // The pick is reported before onClose runs, so the caller receives the selection before the
    // sheet is dismissed.
    val onItemSelected = { item: v_BarangModel ->
        onSelect(item)
        onClose()
    }

    // withStock is fixed to true here, while the location and the starting search text come from
    // the caller.
    CariBarang(
        withStock = true,
        currentLokasi = currentLokasi,
        initialSearch = initialSearch,
        onClose = onClose,
        onItemSelected = onItemSelected,
        multiSelect = multiSelect,
        onMultiSelect = onMultiSelect
    )
}

@Composable
private fun ColumnScope.addBarangModalLambda2(
    isWideScreenDelegate: State<Boolean>,
    onClose: () -> Unit,
    onResult: (v_BarangModel) -> Unit,
    initialKode: String,
    initialNama: String
) {

    // On wide screens (when addBarangModalLambda1 returns true) the box takes 0.8 of the available
    // height; otherwise it takes all of it. With 1000 px available, that is 800 px versus 1000 px.
    Box(
        modifier = Modifier.fillMaxHeight(if (addBarangModalLambda1(isWideScreenDelegate)) 0.8f else 1.0f)
    ) {
        // onResult is passed straight through as onItemSaved, so this body does not close the
        // sheet after a save.
        BarangScreen(
            onClose = onClose,
            onItemSaved = onResult,
            initialKode = initialKode,
            initialNama = initialNama
        )
    }
}

/**
 * Emits one lazy row per entry of sortedItems. Each row gets the whole list plus its index rather
 * than a single item, so rows are read in the same sorted order that sets the count.
 */
private fun LazyListScope.pembelianCartListLambda0002(
    sortedItems: List<BeliDetailModel>,
    ocrUnmatchedKodes: Set<String>,
    expandedCartIndex: Int,
    onAddUnit: (BeliDetailModel) -> Unit,
    cartUnits: Map<String, Any>,
    focusBarcodeTrigger: Int,
    onEdit: (BeliDetailModel) -> Unit,
    onRemove: (BeliDetailModel) -> Unit,
    onAddNew: (BeliDetailModel) -> Unit,
    onUpdateHarga: (BeliDetailModel) -> Unit,
    onBatch: (BeliDetailModel) -> Unit,
    onToggleUnitExpand: (Int) -> Unit,
    onRemoveUnit: (BeliDetailModel, Int) -> Unit,
    unitInputBarcode: String,
    onUnitInputBarcodeChange: (String) -> Unit,
    unitInputNama: String,
    onUnitInputNamaChange: (String) -> Unit,
    unitInputHargaJual: String,
    onUnitInputHargaJualChange: (String) -> Unit,
    unitInputQty: String,
    onUnitInputQtyChange: (String) -> Unit
) {
    // The count comes from sortedItems.size, so an empty cart emits no rows at all.
    items(
        count = sortedItems.size
    ) { index ->
        pembelianCartListItemContent(
            sortedItems, ocrUnmatchedKodes, expandedCartIndex,
            onAddUnit, cartUnits, focusBarcodeTrigger, onEdit, onRemove, onAddNew,
            onUpdateHarga, onBatch, onToggleUnitExpand, onRemoveUnit, unitInputBarcode,
            onUnitInputBarcodeChange, unitInputNama, onUnitInputNamaChange, unitInputHargaJual, onUnitInputHargaJualChange,
            unitInputQty, onUnitInputQtyChange, index
        )
    }
}
