/*
 * Extension handlers that each read PembelianViewModel state, derive values and write them back in
 * one state.copy, reporting through submitMessage. Package units add a barcode record and a
 * two-tier price list to the cart line at expandedCartIndex. Quantity changes check stock for
 * items not marked BARANG BEBAS and reprice through getHargaFinal. Discount handlers keep rupiah
 * and percent in step for a line or for the head. Deposit and credit handlers bound their amounts
 * by netGrandTotal, and the account handlers set the header customer and load recorded receivables
 * in viewModelScope.
 */
package snr.keikopos.feature.transaksi.pembelian

// Helpers of a sales view model of another design (stock check, credit/deposit, Shoppee accounts,
// barcodes), split off PembelianAddMultipleBarangs.kt. Nothing calls them; the file stays on build-excludes.txt.

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlin.math.min
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils

private fun PembelianViewModel.saveUnit() {
    val cartIdx = state.expandedCartIndex
    // An expandedCartIndex of -1 or past the end finds no line, so only the error message is set.
    val item = state.cartItems.getOrNull(cartIdx) ?: run {
        state = state.copy(submitMessage = "Error : Barang tidak ditemukan")
        return
    }

    val barcode = state.unitInputBarcode.trim()
    val nama = state.unitInputNama.trim()
    // Commas are removed as thousand separators, so "1,500" parses as 1500. Input that cannot be
    // read becomes 0 for the price and 1 for the content quantity.
    val hargaJual = state.unitInputHargaJual.replace(",", "").toDoubleOrNull() ?: 0.0
    val qty = state.unitInputQty.replace(",", "").toDoubleOrNull() ?: 1.0

    // Checks run in this order: barcode, then name, then quantity. Only the first failure is
    // reported.
    if (barcode.isBlank()) {
        state = state.copy(submitMessage = "Error : Barcode kemasan wajib diisi")
        return
    }
    if (nama.isBlank()) {
        state = state.copy(submitMessage = "Error : Nama kemasan wajib diisi")
        return
    }
    if (qty <= 0) {
        state = state.copy(submitMessage = "Error : Kadar isi harus lebih dari 0")
        return
    }

    // The record id joins the session id and the barcode. The same barcode saved again gets the
    // same id, so it is filtered out of the barcode list below. It is still appended to
    // barangBarcodes again, so that list can hold duplicates.
    val idBarcode = "${sessionManager.getId().orEmpty()}$barcode"

    // The unit belongs to the line's item code and stores the package content as qty, with its own
    // selling price.
    val newUnit = BarangBarcodeEntity(
        id = idBarcode,
        kodeBarang = item.kodeBarang,
        barcode = barcode,
        namaBarcode = nama,
        qty = qty,
        hargaJual = hargaJual
    )

    // Barcodes of other items and the record with the same id are dropped, so the list shown holds
    // this item's other units plus the new one.
    val existingLocalBarcodes = state.barangBarcodes
        .filter { it.kodeBarang == item.kodeBarang }
        .filter { it.id != idBarcode }

    // Tier 1 is the single-unit retail price with range 1. Tier 2 is the new package, whose range
    // is its content quantity, with the same price in all five price columns.
    val multiPrice = listOf(
        v_MultiPrice(
            kode = 1, range = 1, desc = "Ecer",
            price1 = item.hargaJual ?: 0.0, price2 = item.hargaJual ?: 0.0,
            price3 = item.hargaJual ?: 0.0, price4 = item.hargaJual ?: 0.0,
            price5 = item.hargaJual ?: 0.0
        ),
        v_MultiPrice(
            kode = 2, range = qty, desc = nama,
            price1 = hargaJual, price2 = hargaJual, price3 = hargaJual,
            price4 = hargaJual, price5 = hargaJual
        )
    )

    // The line takes the package price as harga, and its subtotal is recomputed from it with a
    // missing qty counting as 1. For example, price 30000, line qty 2 and discount 0 give 60000.
    // The form fields are then cleared and the expanded row collapses.
    state = state.copy(
        barangBarcodes = state.barangBarcodes + newUnit,
        expandedCartIndex = -1,
        listMultiPrice = multiPrice,
        listBarcode = existingLocalBarcodes + newUnit,
        cartItems = state.cartItems.mapIndexed { i, it ->
            if (i == cartIdx) it.copy(
                barcode = barcode, multi = qty, satuanMulti = nama,
                harga = hargaJual, subTotal = hargaJual * (it.qty ?: 1.0) - (it.subDiscount ?: 0.0)
            ) else it
        },
        unitInputBarcode = "", unitInputNama = "", unitInputHargaJual = "", unitInputQty = "",
        submitMessage = "Unit berhasil disimpan"
    )
}

private fun PembelianViewModel.hapusUnit(index: Int) {
    // Only the multiplier (back to 1) and the package name (back to the base unit) are reset.
    // Barcode, harga, subtotal and the stored barcode records keep their values, while the price
    // list is emptied.
    state = state.copy(
        cartItems = state.cartItems.mapIndexed { i, it ->
            if (i == index) it.copy(multi = 1.0, satuanMulti = it.satuan)
            else it
        },
        listMultiPrice = emptyList(),
        selectedBarcodeIndex = 0,
        submitMessage = "Unit berhasil dihapus dari item"
    )
}

private fun PembelianViewModel.setSelectedBarcodeIndex(index: Int) {
    state = state.copy(selectedBarcodeIndex = index)
}

private fun PembelianViewModel.updateFocusTarget(target: PembelianState.FocusTarget) {
    state = state.copy(focusTarget = target)
}

// ══════════════════════════════════════════════════════════════
//  Cart + diskon handlers
// ══════════════════════════════════════════════════════════════

private fun PembelianViewModel.clearCart() {
    // Only the cart, head discounts, deposit and submit result are reset; payment type, credit
    // amount and the selected account keep their values.
    state = state.copy(
        cartItems = emptyList(),
        headDiscount = 0.0,
        headDiscountPercent = 0.0,
        deposit = 0.0,
        submitSuccess = null,
        submitMessage = "Keranjang dikosongkan"
    )
}

private fun PembelianViewModel.updateCartItem(item: BeliDetailModel) {
    // Lines are matched by id, so an unknown id changes nothing and every line sharing the id is
    // replaced.
    state = state.copy(cartItems = state.cartItems.map { if (it.id == item.id) item else it })
}

private fun PembelianViewModel.updateCartItemQty(index: Int, newQty: Double) = viewModelScope.launch {
    // A quantity of zero or less removes the line and skips the stock and price steps.
    if (newQty <= 0) { removeCartItem(index); return@launch }
    // An index past the end ends the coroutine without a message.
    val item = state.cartItems.getOrNull(index) ?: return@launch

    // ── Validasi stok saat qty dinaikkan (hanya kalau jenis bukan BARANG BEBAS) ──
    if (item.jenis?.uppercase() != "BARANG BEBAS") {
        // If the item is not in the loaded master list, the change is dropped without any message.
        val barang = state.master.items.find { it.kode == item.kodeBarang } ?: return@launch
        // For example, raising qty from 3 to 5 with 1 in stock gives a delta of 2, which is more
        // than 1, so the change is refused.
        val qtyDelta = newQty - (item.qty ?: 0.0)               // positif = naik, negatif = turun
        val stokTersedia = barang.effectiveStok(state.selectedLokasi)
        // Only an increase is checked against stock, so lowering a quantity is never refused. The
        // check compares the stock left at the selected location with the extra amount, not with
        // the whole new quantity.
        if (qtyDelta > 0 && stokTersedia < qtyDelta) {
            state = state.copy(submitMessage = "Stok tidak mencukupi (tersisa: ${NumberFormatUtils.formatRibuan(stokTersedia)})")
            return@launch
        }
    }

    val qtyMulti = item.multi ?: 1.0
    val totalQty = newQty * qtyMulti
    // The tier lookup gets a truncated whole number: with qty 2.5 and multiplier 1 it is asked for
    // 2, while the line keeps 2.5.
    val newQtyTotal = totalQty.toInt()

    // Uses the stored multiplier, so it is worth checking whether qty was already multiplied. If
    // qty = 2 and multi = 12, totalQty = 24 and the tier lookup gets 24. The new qty and subtotal
    // are written with totalQty, not with newQty.
    val finalHarga = getHargaFinal(item.kodeBarang!!, newQtyTotal)

    state = state.copy(cartItems = state.cartItems.mapIndexed { i, it ->
        if (i != index) return@mapIndexed it
        // Only the line at index changes. Its subtotal is the looked-up price times totalQty,
        // minus the line's existing rupiah discount.
        it.copy(qty = totalQty, harga = finalHarga, subTotal = finalHarga * totalQty - (it.subDiscount ?: 0.0))
    })
}

private fun PembelianViewModel.updateCartItemDiskonPersen(index: Int, persen: Double) {
    val item = state.cartItems.getOrNull(index) ?: return
    // The gross amount uses the selling price harga; a missing price or qty counts as 0.
    val hargaKotor = (item.harga ?: 0.0) * (item.qty ?: 0.0)
    // The percent applies to gross price times qty. For example, 10% of 5 × 2000 = 1000, so the
    // subtotal becomes 9000.
    val rupiahDiskon = hargaKotor * (persen / 100.0)
    state = state.copy(cartItems = state.cartItems.mapIndexed { i, it ->
        if (i != index) it else it.copy(diskonPersen = persen, subDiscount = rupiahDiskon, subTotal = hargaKotor - rupiahDiskon)
    })
}

private fun PembelianViewModel.updateCartItemDiskonRp(index: Int, rupiah: Double) {
    val item = state.cartItems.getOrNull(index) ?: return
    val hargaKotor = (item.harga ?: 0.0) * (item.qty ?: 0.0)
    // A gross amount of zero gives 0% instead of dividing by zero.
    val persenDiskon = if (hargaKotor > 0) (rupiah / hargaKotor) * 100.0 else 0.0
    // For example, 1000 off a gross of 10000 is stored as 10%, and the subtotal becomes 9000.
    state = state.copy(cartItems = state.cartItems.mapIndexed { i, it ->
        if (i != index) it else it.copy(subDiscount = rupiah, diskonPersen = persenDiskon, subTotal = hargaKotor - rupiah)
    })
}

private fun PembelianViewModel.removeCartItem(index: Int) {
    // The item is read before filtering so the message can name it. An index past the end removes
    // nothing but still sets the message, with an empty name.
    val item = state.cartItems.getOrNull(index)
    state = state.copy(
        cartItems = state.cartItems.filterIndexed { i, _ -> i != index },
        submitMessage = "Barang ${item?.namaBarang ?: ""} berhasil dihapus"
    )
}

private fun PembelianViewModel.onHeadDiscountChanged(value: Double) {
    // Here the percent base subtracts the head discount itself, unlike the two handlers below,
    // which subtract the item discount total.
    val totalAfterItemDiscount = state.grandTotal - value
    // With a grand total of 100000 and a head discount of 10000, the base is 90000 and the percent
    // is about 11.11.
    val headDiskonPercent = if (totalAfterItemDiscount > 0) (value / totalAfterItemDiscount) * 100.0 else 0.0
    state = state.copy(
        headDiscount = value,
        headDiscountPercent = headDiskonPercent
    )
}

private fun PembelianViewModel.onHeadDiscountPercentChanged(persen: Double) {
    val totalAfterItemDiscount = state.grandTotal - state.totalItemDiscount
    // With a grand total of 100000, item discounts of 5000 and 10%, the head discount is 9500.
    val rupiah = totalAfterItemDiscount * (persen / 100.0)
    state = state.copy(
        headDiscountPercent = persen,
        headDiscount = rupiah
    )
}

private fun PembelianViewModel.onHeadDiscountValueChanged(rupiah: Double) {
    val totalAfterItemDiscount = state.grandTotal - state.totalItemDiscount
    // A base of zero or less gives 0% instead of dividing by it.
    val persen = if (totalAfterItemDiscount > 0) (rupiah / totalAfterItemDiscount) * 100.0 else 0.0
    state = state.copy(
        headDiscountPercent = persen,
        headDiscount = rupiah
    )
}

private fun PembelianViewModel.onDepositChanged(value: Double) {
    // The deposit is capped at the net grand total. Negative values are not rejected.
    state = state.copy(deposit = min(value, state.netGrandTotal))
}

private fun PembelianViewModel.onPaymentTypeChanged(type: String) {
    // Only "CREDIT" carries an amount, which is the remainder after the deposit. Any other type
    // sets it to zero.
    val nominalKredit = if (type == "CREDIT") state.netGrandTotal - state.deposit else 0.0
    // The credit amount is computed only here and in onKreditNominalChanged, so a deposit changed
    // later leaves nominalKredit as it was.
    state = state.copy(paymentType = type, nominalKredit = nominalKredit)
}

private fun PembelianViewModel.onEditSalesDateChanged(date: String?) {
    if (date.isNullOrBlank()) return
    // A date with no time gets the current time appended; this assumes the "yyyy-MM-dd HH:mm..."
    // layout, with the time starting at character 11. Any value with a colon is kept as it is.
    val stamped = if (':' in date) date else "$date ${DateTimeUtils.getCurrentDateTimeString().substring(11)}"
    // isSalesDateDifferent compares only the first ten characters, the date part, with today's
    // date.
    state = state.copy(
        beliHead = state.beliHead.copy(tglTrx = stamped),
        isSalesDateDifferent = DateTimeUtils.getCurrentDateTimeString().substring(0, 10) != stamped.substring(0, 10)
    )
}

private fun PembelianViewModel.onKreditNominalChanged(value: Double) {
    // The credit amount cannot be more than what remains after the deposit.
    state = state.copy(nominalKredit = min(value, state.netGrandTotal - state.deposit))
}

private fun PembelianViewModel.onDueDateChanged(date: String?) {
    // A null date is stored as is and clears the due date.
    state = state.copy(paymentDueDate = date)
}

private fun PembelianViewModel.selectShoppee(shoppee: v_ShoppeAccount?) {
    // Clearing the account with null sets the customer id and name on the header to empty strings.
    state = state.copy(
        selectedShoppee = shoppee,
        beliHead = state.beliHead.copy(
            idCustomer = shoppee?.id ?: "",
            namaCustomer = shoppee?.nama ?: ""
        )
    )
}

private fun PembelianViewModel.muatKreditTercatat() {
    // Nothing happens when no account is selected, and the loading flag is not set.
    val nama = state.selectedShoppee?.nama ?: return
    // Both flags are set before the load starts, so the list opens in its loading state.
    state = state.copy(
        isMuatKreditTercatatExpanded = true,
        isKreditTercatatLoading = true
    )

    viewModelScope.launch {
        val shoppees = shoppeeRepo.getAllShoppees(nama = nama, showInactive = false)
        // The records come from every active account with the same name, then are flattened and
        // sorted by date. The `!!` assumes each account has a code and a name.
        val riwayat = shoppees.leadingZipList(
            { it.listPiutang },
            { shop -> piutangRepository.getPiutangByCustomer(shop.kode!!, shop.nama!!) }
        ).flatten().sortedBy { it.tglTrx }

        // The loading flag is cleared in the same copy that stores the sorted list.
        state = state.copy(
            kreditTercatatList = riwayat,
            isKreditTercatatLoading = false
        )
    }
}

private fun PembelianViewModel.toggleMuatKreditTercatat() {
    // Toggling only opens or closes the list; it does not reload the records.
    state = state.copy(isMuatKreditTercatatExpanded = !state.isMuatKreditTercatatExpanded)
}
