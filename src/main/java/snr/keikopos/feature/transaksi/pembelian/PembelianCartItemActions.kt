/*
 * Extension functions on PembelianViewModel that read and replace the immutable state to edit the
 * purchase cart. Cart lines store qty in base units and hpp per base unit, while the edit sheet
 * works in the line's own unit (satuan2), scaled by konversi. openEditItem fills the sheet, and
 * saveEditItem writes the line back in base units. saveEditItem may then load the item and its
 * customer prices in a coroutine to open the price update dialog.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel

// Cart actions of the purchase screen: open and save an item edit, remove an item, reset the
// barcode state after a save, and fill the dialog for adding an OCR-read item.

fun PembelianViewModel.openEditItem(index: Int) {
    if (index !in state.cartItems.indices) return
    val item = state.cartItems[index]

    scope.launch {
        // A missing kode or unknown item ends the coroutine silently, so the sheet never opens.
        val barang = barangRepository.getBarangByKode(item.kodeBarang ?: "") ?: return@launch

        val listMultiPrice = mutableListOf<BarangMultiPriceModel>()
        barang.multiPrices?.forEach {
            // Only satuan and qty are kept; saveEditItem later reads qty as the conversion factor
            // for the chosen unit.
            listMultiPrice.add(BarangMultiPriceModel(satuan = it.satuan, qty = it.qty, harga = 0.0))
        }

        state = state.copy(
            editItemIndex = index,
            editSatuanInput = item.satuan2 ?: "",
            // The cart holds base units; the sheet shows the line's own unit (saveEditItem converts back).
            editQtyInput = "${(item.qty ?: 0.0) / (item.konversi ?: 1.0)}",
            editHPPInput = "${(item.hpp ?: 0.0) * (item.konversi ?: 1.0)}",
            editLokasiInput = item.lokasiId ?: state.selectedLokasi,
            editDiscountInput = "${item.subDiscount ?: 0.0}",
            isEditItemVisible = true,
            listMultiPrice = listMultiPrice,
            selectedBarang = barang
        )
    }
}

fun PembelianViewModel.saveEditItem() {
    val idx = state.editItemIndex
    // A stale index closes the sheet without saving anything.
    if (idx !in state.cartItems.indices) {
        closeEditItem()
        return
    }
    val unitQty = state.editQtyInput.toDoubleLocale()
    val unitHpp = state.editHPPInput.toDoubleLocale()
    val disc = state.editDiscountInput.toDoubleLocale()
    val updated = state.cartItems.toMutableList()
    val current = updated[idx]

    val selectedMulti = state.listMultiPrice.find { it.satuan == state.editSatuanInput }
    // The factor comes from the chosen multi-price unit, else the line's current konversi, else 1.
    // Example: 2 units of 12 at HPP 24000 give qty 24, hpp 2000 and subTotal 48000 minus the
    // discount.
    val konversi = selectedMulti?.qty ?: current.konversi ?: 1.0
    val totalQty = unitQty * konversi
    val hppPokok = unitHpp / konversi
    val newSubTotal = (unitQty * unitHpp) - disc

    updated[idx] = current.copy(
        satuan2 = state.editSatuanInput,
        konversi = konversi,
        qty = totalQty,
        hpp = hppPokok,
        subTotal = newSubTotal,
        subDiscount = disc,
        lokasiId = state.editLokasiInput,
    )
    state = state.copy(
        cartItems = updated,
        isEditItemVisible = false,
        editItemIndex = -1
    )
    resetInput()

    // When the HPP per base unit changed, prepare the HPP update dialog with recalculated prices.
    scope.launch {
        // current is the line before the edit, so the new per-base-unit HPP is compared with the
        // old one; differences up to 0.001 are ignored.
        val currentCartHpp = current.hpp ?: 0.0
        val newHppPerUnit = unitHpp / konversi
        if (kotlin.math.abs(newHppPerUnit - currentCartHpp) > 0.001) {
            val barangRaw = barangRepository.getBarangByKode(current.kodeBarang ?: "") ?: return@launch
            // The dialog is skipped when selectedBarang is still set at this point.
            if (state.selectedBarang != null) return@launch

            val oldHarga = barangRaw.harga ?: 0.0
            val oldHpp = barangRaw.hpp ?: 0.0
            val diffMargin = oldHarga - oldHpp

            // The new selling price keeps the item's old absolute margin: harga 2500 and hpp 2000
            // with a new HPP of 2200 give 2700.
            val newHarga = (newHppPerUnit + diffMargin)
            val hargaCustomerMap = mutableMapOf<String, Double>()

            val db = DatabaseHelper.database
            val customerTypes = db.customerTypeDao().selectAllActive()
            val existingPrices = db.barangHargaCustomerDao().selectByBarang(barangRaw.kode)
            // Existing customer prices are keyed by customerTypeId.
            val priceMap = existingPrices.associate { it.customerTypeId to it.harga }

            customerTypes.filter { it.isDefault != 1 }.forEach { ct ->
                val existingCustomerPrice = priceMap[ct.id] ?: oldHarga
                val customerMargin = existingCustomerPrice - oldHpp
                hargaCustomerMap[ct.nama] = newHppPerUnit + customerMargin
            }

            state = state.copy(
                inputHPP = unitHpp,
                selectedBarang = barangRaw,
                konversi = konversi,
                showPriceUpdateModal = true,
                newHargaJual = newHarga,
                newHargaCustomerMap = hargaCustomerMap,
                initialHPP = oldHpp,
                isEditingPriceUpdate = true
            )
        }
    }
}

fun PembelianViewModel.removeCartItem(index: Int) {
    // Out-of-range indexes are ignored.
    if (index !in state.cartItems.indices) return
    // removeItem keeps the units and the expanded row with their items.
    removeItem(index)
}

fun PembelianViewModel.resetBarcodeAfterSave() {
    state = state.copy(showBarcodeAfterSave = false)
}

fun PembelianViewModel.showOcrAddBarangDialog(cartIndex: Int) {
    // An invalid index leaves the state unchanged.
    val item = state.cartItems.getOrNull(cartIndex) ?: return
    val hpp = item.hpp ?: 0.0
    val konversi = item.konversi ?: 1.0
    state = state.copy(
        showOcrAddBarang = true,
        ocrAddBarangIndex = cartIndex,
        ocrAddBarangNama = item.namaBarang ?: "",
        ocrAddBarangHpp = hpp * konversi,
        ocrAddBarangSatuan = item.satuan2 ?: "PCS",
        ocrAddBarangQty = item.qty ?: 0.0
    )
}

fun PembelianViewModel.onOcrAddBarangNamaChange(value: String) {
    state = state.copy(ocrAddBarangNama = value)
}
