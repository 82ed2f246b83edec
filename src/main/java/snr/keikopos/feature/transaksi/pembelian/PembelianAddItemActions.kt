/*
 * Adds the item chosen in the purchase screen to the cart, after first checking whether its
 * purchase price has changed. addItem compares the HPP per base unit against state.initialHPP. If
 * the price differs, it works out suggested selling prices, opens the price update modal and stops
 * there. Otherwise, and later through addWithoutUpdate, control reaches addItemToCart.
 * addItemToCart overwrites the row at editItemIndex, merges the input into a matching line, or
 * appends a new line. Every path replaces the single state value with a copy and then resets the
 * input.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.util.DateTimeUtils

/**
 * Example: inputHPP 12000, konversi 12 and initialHPP 900 give 1000 per unit, which differs from
 * 900, so the modal opens. With harga 1500 and hpp 950, the margin is 550 and newHargaJual is
 * 1550.
 */
fun PembelianViewModel.addItem() {
    val barang = state.selectedBarang ?: return

    // inputHPP is the price per purchase unit (satuan2). Dividing by konversi gives the price per
    // base unit, so 12000 with konversi 12 gives 1000. This is the value compared with initialHPP.
    val currentHPPPerUnit = state.inputHPP / state.konversi
    // A missing average HPP counts as 0, so every margin then equals the full stored selling
    // price.
    val hppRataRata = barang.hpp ?: 0.0

    // Jika HPP berubah, tampilkan dialog update harga jual
    if (currentHPPPerUnit != state.initialHPP) {
        // This is the margin between the current selling price and the average HPP. The suggested
        // new price is the new HPP per unit plus that margin.
        val selisihHarga = (barang.harga ?: 0.0) - hppRataRata

        // Hitung harga per-customer type (non-default)
        val db = DatabaseHelper.database
        // runBlocking makes both DAO reads finish on the calling thread before the maps are built
        // and state is copied.
        val customerTypes = runBlocking {
            db.customerTypeDao().selectAllActive()
        }
        val existingPrices = runBlocking {
            db.barangHargaCustomerDao().selectByBarang(barang.kode)
        }
        // If two stored prices share a customerTypeId, associate keeps the later one.
        val priceMap = existingPrices.associate { it.customerTypeId to it.harga }

        // The suggested prices are keyed by the type's nama, not its id, so two types with the
        // same name leave only one entry.
        val hargaCustomerMap = mutableMapOf<String, Double>()
        customerTypes.forEach { ct ->
            if (ct.isDefault != 1) {
                // The price map is keyed by customerTypeId. A type with no stored price uses the default price.
                val existingPrice = priceMap[ct.id] ?: (barang.harga ?: 0.0)
                // Example: a stored price of 1400 and an average HPP of 950 give a margin of 450.
                // With a new HPP per unit of 1000, this type gets 1450.
                val selisih = existingPrice - hppRataRata
                // Each type keeps its own margin over the average HPP on top of the new HPP.
                hargaCustomerMap[ct.nama] = currentHPPPerUnit + selisih
            }
        }

        state = state.copy(
            showPriceUpdateModal = true,
            newHargaJual = currentHPPPerUnit + selisihHarga,
            newHargaCustomerMap = hargaCustomerMap
        )
        // The item is not added yet. It goes into the cart only after the dialog is answered, for
        // example through addWithoutUpdate.
        return
    }

    // The price is unchanged, so the item goes straight into the cart without the dialog.
    addItemToCart()
}

/**
 * Closes the price update modal without saving any new selling prices.
 */
fun PembelianViewModel.addWithoutUpdate() {
    // The flag is read before the copy below, because the copy clears it.
    val wasEditing = state.isEditingPriceUpdate
    state = state.copy(
        showPriceUpdateModal = false,
        isEditingPriceUpdate = false
    )
    // Saat sedang mengedit harga, cukup reset input tanpa menambah ke keranjang
    if (!wasEditing) {
        addItemToCart()
    } else {
        resetInput()
    }
}

/**
 * Turns the current input into a cart line. It returns early, with nothing reset, when no item is
 * selected.
 */
fun PembelianViewModel.addItemToCart() {
    val barang = state.selectedBarang ?: return

    // EDIT MODE: Update existing item
    if (state.editItemIndex >= 0 && state.editItemIndex < state.cartItems.size) {
        // Copying the existing row keeps its id, noUrut, waktuEntri and bkp, and only the
        // input-driven fields change.
        val existing = state.cartItems[state.editItemIndex]
        // hppExPpn is still per purchase unit. It is divided by konversi only where it is stored
        // as hpp.
        val hppExPpn = hitungHppByTipePpn(state.inputHPP, state.inputTipePpn, state.ppnRate)

        // Append varian name if selected
        val displayNama = if (state.selectedVarianLabel.isNotBlank()) {
            "${barang.nama} (${state.selectedVarianLabel})"
        } else {
            barang.nama
        }

        // Example: hppExPpn 12000, konversi 12, inputQty 2 and discount 500 give hpp 1000, qty 24
        // (base units) and subTotal 12000 × 2 − 500 = 23500.
        val updated = existing.copy(
            noTrx = state.beliHead.noTrx,
            kodeBarang = barang.kode,
            namaBarang = displayNama,
            hpp = hppExPpn / state.konversi,
            qty = state.inputQty * state.konversi,
            satuan = barang.satuan,
            subTotal = (hppExPpn * state.inputQty) - state.inputDiscount,
            subDiscount = state.inputDiscount,
            satuan2 = state.satuan2,
            konversi = state.konversi,
            lokasiId = state.selectedLokasi,
            varianId = state.selectedVarianId
        )
        val newItems = state.cartItems.toMutableList()
        newItems[state.editItemIndex] = updated
        state = state.copy(
            cartItems = newItems,
            editItemIndex = -1
        )
        // Input is reset only after editItemIndex goes back to -1, so the next add does not
        // overwrite the same row.
        resetInput()
        updateFocusTarget(PembelianState.FocusTarget.Barcode)
        return
    }

    // NORMAL MODE: Add or merge item
    val existingItem = state.cartItems.find {
        // Merging requires the same item, purchase unit and variant. Otherwise the line is added
        // separately.
        it.kodeBarang == barang.kode && it.satuan2 == state.satuan2 && it.varianId == state.selectedVarianId
    }

    // Example: an existing qty of 24 with discount 500, plus input qty 1 with konversi 12,
    // discount 0 and hppExPpn 12000, gives qty 36, hpp 1000 and subTotal 36000 − 500 = 35500. The
    // newest price applies to the whole merged quantity.
    if (existingItem != null) {
        val newQty = (existingItem.qty ?: 0.0) + state.inputQty * state.konversi
        val newDiscount = (existingItem.subDiscount ?: 0.0) + state.inputDiscount
        val newHpp = hitungHppByTipePpn(state.inputHPP, state.inputTipePpn, state.ppnRate) / state.konversi

        val updatedItem = existingItem.copy(
            hpp = newHpp,
            qty = newQty,
            subDiscount = newDiscount,
            subTotal = newHpp * newQty - newDiscount
        )

        // Only the row whose id matches is swapped out, and the order of the cart is kept.
        val newItems = state.cartItems.map {
            if (it.id == existingItem.id) updatedItem else it
        }
        state = state.copy(cartItems = newItems)
    } else {
        val hppExPpn = hitungHppByTipePpn(state.inputHPP, state.inputTipePpn, state.ppnRate)

        // Append varian name if selected
        val displayNama = if (state.selectedVarianLabel.isNotBlank()) {
            "${barang.nama} (${state.selectedVarianLabel})"
        } else {
            barang.nama
        }

        // The id joins the session id, the transaction number and System.nanoTime, with null parts
        // as empty text. noUrut is the new line's 1-based position.
        val newItem = BeliDetailModel(
            id = "${sessionManager.id ?: ""}${state.beliHead.noTrx ?: ""}-${System.nanoTime()}",
            noTrx = state.beliHead.noTrx,
            noUrut = state.cartItems.size + 1,
            waktuEntri = DateTimeUtils.getCurrentDateTimeString(),
            kodeBarang = barang.kode,
            namaBarang = displayNama,
            hpp = hppExPpn / state.konversi,
            qty = state.inputQty * state.konversi,
            satuan = barang.satuan,
            subTotal = (hppExPpn * state.inputQty) - state.inputDiscount,
            subDiscount = state.inputDiscount,
            bkp = barang.bkp,
            satuan2 = state.satuan2,
            konversi = state.konversi,
            lokasiId = state.selectedLokasi,
            varianId = state.selectedVarianId
        )
        state = state.copy(cartItems = state.cartItems + newItem)
    }
    // Both the merge path and the append path end here, clearing the input and sending focus back
    // to the barcode field.
    resetInput()
    updateFocusTarget(PembelianState.FocusTarget.Barcode)
}
