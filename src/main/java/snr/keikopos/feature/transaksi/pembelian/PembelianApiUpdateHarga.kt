/*
 * Updates purchase screen state for batch, discount, payment and due-day edits, and sends a new
 * selling price to the server. Each simple handler replaces one field, either on state or on
 * state.beliHead, by copying. executeUpdateBarang captures the selected item, launches on scope
 * and builds an UpdateBarangRequest. It then collects the repository flow: on success it patches
 * cartItems and allDisplayItems, clears the selection and, outside an edit session, adds a cart
 * row. Every outcome ends by showing a snackbar through _viewState.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import snr.keikopos.models.BarangMultiPriceModel

// Top-level actions for the purchase screen: batch selection on a cart line,
// the discount and payment amount updates, the jatuh tempo day change,
// and the price update of the selected item.
// Members used here: PembelianViewModel.state (PembelianState, internal setter),
// PembelianViewModel.scope (CoroutineScope).

// =====================================================================
// MAIN ACTIONS
// =====================================================================

fun PembelianViewModel.onBatchDialogSelect(noBatch: String, tglExpired: String) {
    // batchDialogIndex is an index into cartItems; a stale or unset index makes the selection do
    // nothing and leaves the dialog open.
    val itemIdx = state.batchDialogIndex
    if (itemIdx !in state.cartItems.indices) return
    val item = state.cartItems[itemIdx]
    // Both batch dialogs close together. Blank input is stored as null rather than an empty
    // string.
    state = state.copy(
        cartItems = state.cartItems.toMutableList().also {
            // The line is replaced inside a copied list, so state gets a new list instead of a
            // changed shared one.
            it[itemIdx] = item.copy(
                batchType = noBatch.ifBlank { null },
                expireDate = tglExpired.ifBlank { null }
            )
        },
        showChooseBatchDialog = false,
        showBatchDialog = false
    )
}

/**
 * This discount is kept on state itself, separate from the header discount (discon) that
 * onDiscAkhirChange sets.
 */
fun PembelianViewModel.onDiscountChange(value: Double) {
    state = state.copy(discount = value)
}

fun PembelianViewModel.onDiscAkhirChange(value: Double) {
    state = state.copy(beliHead = state.beliHead.copy(discon = value))
}

/**
 * The cash amount goes into valueDibayar, while the non-cash amount below goes into valueDebt.
 */
fun PembelianViewModel.onTunaiChange(value: Double) {
    state = state.copy(beliHead = state.beliHead.copy(valueDibayar = value))
}

fun PembelianViewModel.onNonTunaiChange(value: Double) {
    state = state.copy(beliHead = state.beliHead.copy(valueDebt = value))
}

/**
 * Ubah jumlah hari jatuh tempo untuk hitung ulang "Tanggal JT".
 */
fun PembelianViewModel.onJatuhTempoDaysChange(value: Int) {
    // Only the day count is stored; the due date is worked out from it elsewhere.
    state = state.copy(draftJatuhTempoDays = value)
}

// =====================================================================
// API UPDATE HARGA (hanya Pembelian)
// =====================================================================

fun PembelianViewModel.executeUpdateBarang(hargaUtama: Double, multiPriceList: List<BarangMultiPriceModel>, hargaCustomerMap: Map<String, Double> = emptyMap()) {
    // With no item selected, nothing is sent and no loading state or message appears.
    val selected = state.selectedBarang ?: return
    // Read before the coroutine starts, because the success path resets isEditingPriceUpdate
    // before it decides whether to add a row.
    val isEdit = state.isEditingPriceUpdate // Sesi edit tidak menambah baris baru

    // The function returns at once. All network work and state changes happen later, inside this
    // coroutine.
    scope.launch {
        try {
            // isLoadingDetail is reset on the success, failure and exception paths, so the loading
            // indicator always stops.
            state = state.copy(isLoadingDetail = true)

            // The numeric price is sent as hargaUtama text and as hargaJual; grosir and spesial
            // are sent as "0" and minOrder as "1". A missing stock id goes as an empty string.
            val request = UpdateBarangRequest(
                fkBarangId = selected.id.toString(),
                bkpBersiId = selected.bkpBersiId,
                productName = selected.name,
                fkStockId = selected.idStock ?: "",
                code = selected.code,
                barcode = selected.sku,
                bkpKodeBarang = selected.code,
                bkpSkuBarang = selected.sku,
                hargaNetto = selected.hargaNetto.toString(),
                expiresDate = selected.expiresDate,
                merkStock = selected.categories.firstOrNull()?.bkpMerkId ?: "-",
                bkpTipeId = selected.categories.firstOrNull()?.id,
                namaTipe = "-",
                hpp = selected.productHPP,
                hargaJual = hargaUtama,
                hargaUtama = hargaUtama.toString(),
                hargaGrosir = "0",
                hargaSpesial = "0",
                minOrder = "1",
                localTimestamp = System.currentTimeMillis(),
                satuanBeli = selected.satuanBeli,
                convBeli = selected.convBeli.toDouble(),
                multi_price = multiPriceList,
                hargaCustomerList = selected.hargaCustomerList
            )

            // The handlers run once for each result the flow emits, so every emission updates
            // state and shows a snackbar.
            repository.updateBarang(request).collect { result ->
                result.onSuccess { baseResponse ->
                    state = state.copy(isLoadingDetail = false)

                    // A response with success false or null counts as failure and shows its
                    // message, or a default.
                    if (baseResponse?.success == true) {
                        // Tutup sheet tanpa clear cart
                        onEvent(PembelianEvent.HideUpdateHargaSheet)

                        // All matching cart lines get the same timestamp.
                        val updateTimestamp = System.currentTimeMillis()

                        // 1. Update cartItems
                        val updatedCartItems = state.cartItems.map { item ->
                            if (item.barangId == selected.id) {
                                // Every cart line with this barangId gets the new price, not only
                                // the line being edited.
                                item.copy(
                                    harga = hargaUtama,
                                    sellingPrice = hargaUtama,
                                    productHPP = selected.productHPP,
                                    productCogs = selected.productHPP,
                                    lastHppUpdate = updateTimestamp
                                )
                            } else item
                        }

                        // 2. Update allDisplayItems dari response
                        var updatedAllDisplayItems = state.allDisplayItems
                        // Only the first returned item is used. Any others are ignored.
                        val updatedItemData = baseResponse?.items?.firstOrNull()
                        // HPP falls back from the response's productHpp string (when it parses as
                        // a number) to its numeric hpp, then to the value sent in the request, so
                        // a partial response still gives a price.
                        val apiHpp = updatedItemData?.productHpp?.toDoubleOrNull() ?: updatedItemData?.hpp ?: selected.productHPP
                        // If the response has no selling price, the price that was sent is shown.
                        val apiSellingPrice = updatedItemData?.sellingPrice ?: hargaUtama

                        // allDisplayItems changes only when the response carries at least one
                        // item, and only the entry whose id equals that item's barangID is
                        // rebuilt; otherwise the list stays as it was.
                        if (baseResponse?.items?.isNotEmpty() == true) {
                            val responseBarangId = updatedItemData?.barangID
                            updatedAllDisplayItems = state.allDisplayItems.map { item ->
                                if (item.id == responseBarangId) {
                                    // The rebuilt entry takes its HPP and selling price from the
                                    // response, and its tier list and customer prices from what
                                    // was sent; name, stock, qty and the other prices carry over
                                    // from the old entry.
                                    Forklift(
                                        id = item.id,
                                        name = item.name,
                                        sku = item.sku,
                                        category = item.category,

                                        hargaNetto = apiHpp,
                                        productHPP = apiHpp,
                                        productCogs = item.productCogs,

                                        sellingPrice = apiSellingPrice,
                                        hargaGrosir = item.hargaGrosir,
                                        hargaSpesial = item.hargaSpesial,

                                        stok = item.stok,
                                        qty = item.qty,

                                        pppList = multiPriceList,
                                        hargaCustomerList = selected.hargaCustomerList
                                    )
                                } else item
                            }
                        }

                        // selectedBarang is cleared here, but addToCart below uses the captured
                        // selected, so it still gets the item that was updated.
                        state = state.copy(
                            cartItems = updatedCartItems,
                            allDisplayItems = updatedAllDisplayItems,

                            selectedBarang = null,
                            isEditingPriceUpdate = false
                        )

                        // Jika sesi dari list blank baru, buat baris transaksi otomatis
                        if (!isEdit) {
                            // Only a new entry (not an edit) creates a cart row, at the new price
                            // and the item's minOrder as quantity.
                            addToCart(selected, hargaUtama, selected.minOrder, multiPriceList)
                        }

                        // The server's own message is shown if there is one, and otherwise a fixed
                        // success text.
                        val successMsg = baseResponse?.message ?: "Harga berhasil diperbarui."
                        _viewState.update { it.copy(showSnackbar = true, snackbarMessage = successMsg) }

                    } else {
                        // This branch also runs when the body itself is null.
                        val errMsg = baseResponse?.message ?: "Gagal memperbarui harga."
                        _viewState.update { it.copy(showSnackbar = true, snackbarMessage = errMsg) }
                    }
                }.onFailure { err ->
                    state = state.copy(isLoadingDetail = false)
                    // The failure message from the repository result is shown after "Error:".
                    _viewState.update { it.copy(showSnackbar = true, snackbarMessage = "Error: ${err.message}") }
                }
            }
        } catch (e: Exception) {
            // Catches exceptions thrown while building the request or collecting the flow; errors
            // the repository reports as a result go through onFailure instead.
            state = state.copy(isLoadingDetail = false)
            // The exception's message is shown the same way as a repository failure.
            _viewState.update { it.copy(showSnackbar = true, snackbarMessage = "Error: ${e.message}") }
        }
    }
}
