/*
 * Handles bulk adding from a multi-item picker, picking or dropping a product variant, and the
 * unit/kemasan sheet inputs. addMultipleBarangs walks the picked map, converts each item's HPP for
 * the current PPN type, and either raises the quantity of a line without a variant or appends a
 * new line, updating state after each item. selectVarian stores the chosen variant id and label
 * for the next addItemToCart and picks the next focus target. The unit handlers only copy one or
 * two fields into state each.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlin.math.min
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils

/**
 * Each map value pairs an item with its quantity. The map key is not used.
 */
fun PembelianViewModel.addMultipleBarangs(items: Map<String, Pair<v_BarangModel, Double>>) {
        // All new lines from one call share this timestamp.
        val today = DateTimeUtils.getCurrentDateTimeString()

        items.forEach { (_, pair) ->
            val barang = pair.first
            // Quantities below 1, including zero and negative values, are raised to 1 so each
            // picked item adds at least one unit.
            val qtyTambahan = pair.second.coerceAtLeast(1.0) // pastikan minimal 1
            // An item with no HPP gets a price of 0 on its line.
            val rawHpp = barang.hpp ?: 0.0

            // Konversi HPP sesuai PPN (DPP/Include)
            val hargaFinal = hitungHppByTipePpn(rawHpp, state.inputTipePpn, ppnRate = state.ppnRate)

            // Cek apakah barang sudah ada di cart
            val existing = state.cartItems.find {
                // Only lines with no variant are merged. A variant line of the same item stays
                // separate, and this path always adds lines without a variant.
                it.kodeBarang == barang.kode && it.varianId == null
            }

            // The quantity is added as given, with no konversi, and the line's existing discount
            // is kept. Example: qty 2 with discount 1000, price 5000 and 3 more give qty 5 and
            // subTotal 25000 − 1000 = 24000.
            if (existing != null) {
                // The price is recalculated from the current HPP and PPN type, and the existing
                // line discount is taken off again.
                val newQty = (existing.qty ?: 0.0) + qtyTambahan
                updateCartItem(existing.copy(
                    qty = newQty,
                    hpp = hargaFinal,
                    subTotal = hargaFinal * newQty - (existing.subDiscount ?: 0.0)
                ))
            } else {
                // A new line starts with no discount and multi 1.0, uses the item's own satuan for
                // both units, and falls back to the code when the item has no name.
                val newItem = BeliDetailModel(
                    id = "${sessionManager.getId().orEmpty()}${state.beliHead.noTrx.orEmpty()}-${System.nanoTime()}",
                    noTrx = state.beliHead.noTrx,
                    noUrut = state.cartItems.size + 1,
                    tglTrx = today,
                    kodeBarang = barang.kode,
                    namaBarang = barang.nama ?: barang.kode,
                    hpp = hargaFinal,
                    qty = qtyTambahan,
                    satuan = barang.satuan,
                    subTotal = hargaFinal * qtyTambahan,
                    subDiscount = 0.0,
                    bkp = barang.bkp,
                    multi = 1.0,
                    satuanMulti = barang.satuan,
                    lokasi = state.selectedLokasi
                )
                // The state is replaced inside the loop so the next entry's lookup sees this line.
                // Two map entries for the same code therefore merge into one line.
                state = state.copy(cartItems = state.cartItems + newItem)
            }
        }
        // Input is reset only after all items are added, then focus goes back to the barcode
        // field.
        resetInput()
        updateFocusTarget(PembelianState.FocusTarget.Barcode)
    }


/**
 * Stores the chosen variant, which addItemToCart later uses for merging and for the line's name
 * suffix.
 */
fun PembelianViewModel.selectVarian(varian: BarangVarianEntity) {
    state = state.copy(
        showVarianSelector = false,
        selectedVarianId = varian.id,
        selectedVarianLabel = buildString {
            // Example: nilai1 "Merah" and nilai2 "XL" give "Merah / XL".
            append(varian.nilai1.orEmpty())
            // Gives "value1 / value2" when a second value exists; otherwise just the first value.
            // A null first value becomes an empty string.
            if (varian.nilai2 != null) append(" / ${varian.nilai2}")
        },
        focusRequesterTarget = if (state.listMultiPrice.isNotEmpty()) PembelianState.FocusTarget.Satuan
        else PembelianState.FocusTarget.Qty
    )
}

/**
 * Clears the options and the selection, so the next add uses no variant.
 */
fun PembelianViewModel.dismissVarian() {
    state = state.copy(
        showVarianSelector = false,
        varianOptions = emptyList(),
        selectedVarianId = null,
        selectedVarianLabel = ""
    )
}


// ══════════════════════════════════════════════════════════════
//  Unit / Kemasan handlers
// ══════════════════════════════════════════════════════════════

fun PembelianViewModel.showUnitSheet() {
    state = state.copy(showUnitSheet = true)
}

fun PembelianViewModel.dismissUnitSheet() {
    state = state.copy(showUnitSheet = false)
}

/**
 * Tapping the expanded row collapses it (index −1). Tapping another row expands that row instead.
 * For example, when 2 is expanded, tapping 2 gives −1 and tapping 3 gives 3.
 */
fun PembelianViewModel.toggleUnitExpand(cartIndex: Int) {
    // The barcode and qty inputs are cleared on every toggle, but the name and selling price
    // inputs are kept.
    state = state.copy(
        expandedCartIndex = if (state.expandedCartIndex == cartIndex) -1 else cartIndex,
        unitInputBarcode = "",
        unitInputQty = ""
    )
}

fun PembelianViewModel.onUnitInputBarcodeChange(value: String) {
    state = state.copy(unitInputBarcode = value)
}

fun PembelianViewModel.onUnitInputNamaChange(value: String) {
    state = state.copy(unitInputNama = value)
}

fun PembelianViewModel.onUnitInputHargaJualChange(value: String) {
    state = state.copy(unitInputHargaJual = value)
}

fun PembelianViewModel.onUnitInputQtyChange(value: String) {
    state = state.copy(unitInputQty = value)
}
