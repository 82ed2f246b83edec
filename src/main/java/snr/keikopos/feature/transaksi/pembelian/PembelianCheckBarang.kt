/*
 * Turns a scanned or typed code into the purchase form's selected item and also provides pure HPP
 * helpers. checkBarang tries the code as a variant barcode, then as a batch number, then as an
 * item code. When a production code is entered and an item is selected, it may first create a new
 * variant unit. Whatever it finds is written into state with unit, HPP, quantity and focus target,
 * and a miss opens the add-item sheet. The three top-level functions need no state: they split
 * acquisition cost by value, spread a cost over the quantity and remove included VAT.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.toModel
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity

/**
 * A null kode means the text in state.inputKodeBrg is checked instead; blank text does nothing.
 */
public fun PembelianViewModel.checkBarang(kode: String? = null) {
    val searchKode = kode ?: state.inputKodeBrg
    if (searchKode.isBlank()) return

    scope.launch {
        try {
            // Edit mode is cleared before the lookup, but the old quantity is kept so a re-scanned
            // item in edit mode keeps its quantity instead of resetting.
            val isEdit = state.editItemIndex >= 0
            // This is captured before edit mode is cleared, because the flag and this value decide
            // the quantity on both result paths below.
            val previousQty = state.inputQty
            if (isEdit) {
                state = state.copy(editItemIndex = -1)
            }

            // Kegagalan pencarian di DAO dianggap sama dengan "tidak ditemukan"
            val varian = try {
                DatabaseHelper.database.barangVarianDao().selectByBarcode(searchKode)
            } catch (e: Exception) {
                null
            }
            // The batch lookup only runs when no variant matched the barcode, so a variant always
            // wins over a batch with the same code.
            val batch: BatchStockEntity? = if (varian != null) {
                null
            } else {
                try {
                    DatabaseHelper.database.batchStockDao().selectByNoBatch(searchKode)
                } catch (e: Exception) {
                    null
                }
            }
            // The item code comes from the variant barcode first, then from the batch number, else
            // the scanned text itself, so one input field accepts all three.
            val codeToFind = varian?.kodeBarang?.trim()
                ?: batch?.kodeBarang?.trim()
                ?: searchKode

            // Kode produksi baru untuk barang terpilih: buat unit varian baru
            if (varian == null && state.inputKodeProduksi.isNotBlank() && state.selectedBarang != null) {
                val db = DatabaseHelper.database
                val existingVarian = try {
                    db.barangVarianDao().selectByBarcode(searchKode)
                } catch (e: Exception) {
                    null
                }
                if (existingVarian == null) {
                    // The new unit is attached to whichever item is currently selected in the
                    // form.
                    val parentKode = state.selectedBarang!!.kode
                    // The id is built from the parent kode and the scanned code. The form's
                    // current quantity and HPP are passed as the last two constructor arguments,
                    // and the fields between them are left null.
                    val newVarian = BarangVarianEntity(
                        "BV-$parentKode-$searchKode",
                        parentKode,
                        searchKode,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        state.inputQty,
                        state.inputHPP
                    )
                    try {
                        db.barangVarianDao().upsert(newVarian)
                    } catch (e: Exception) {
                        // Gagal simpan diabaikan; unit dicari ulang di bawah
                    }
                    state = state.copy(
                        toastMessage = "Unit baru dibuat: $searchKode (${state.inputQty} unit)",
                        toastLevel = ToastLevel.Info
                    )
                    val dbVarian = try {
                        db.barangVarianDao().selectByBarcode(searchKode)
                    } catch (e: Exception) {
                        null
                    }

                    // The new unit is looked up again instead of trusting the upsert, whose
                    // failure is swallowed; if it is still missing, flow falls through to the
                    // normal item lookup below.
                    if (dbVarian != null) {
                        // No variant matched here, so codeToFind is the batch's item code or the
                        // scanned text, not the selected item's kode. The form is filled only if
                        // that code names an item.
                        val lastPurchase = barangRepository.getVBarangByKodeAndLokasi(codeToFind, state.selectedLokasi)
                        if (lastPurchase != null) {
                            // When the new unit resolves, the form is filled with its quantity and
                            // the variant id, and the rest of the lookup is skipped.
                            state = state.copy(
                                inputKodeBrg = lastPurchase.kode,
                                selectedBarang = lastPurchase.toModel(),
                                inputHPP = lastPurchase.lastHpp
                                    ?: lastPurchase.hpp
                                    ?: 0.0,
                                inputQty = if (isEdit) previousQty else state.inputQty,
                                inputDiscount = 0.0,
                                konversi = 1.0,
                                satuan2 = lastPurchase.satuan,
                                focusRequesterTarget = PembelianState.FocusTarget.Qty,
                                initialHPP = lastPurchase.hpp ?: 0.0,
                                selectedVarianId = dbVarian.id
                            )
                            return@launch
                        }
                    }
                }
            }

            // This lookup runs on every path that did not return early above, including a new unit
            // whose item could not be found.
            val barang = barangRepository.getVBarangByKodeAndLokasi(codeToFind, state.selectedLokasi)
            
            if (barang != null) {
                // Multi prices carried in the view row are used when present; otherwise they are
                // loaded separately by kode.
                val prices = barang.multiPrices ?: barangRepository.getMultiPriceByBarang(barang.kode)
                // If loading the variants fails, the item is treated as having none, so the
                // variant picker stays hidden.
                val list = try {
                    DatabaseHelper.database.barangVarianDao().selectByBarang(barang.kode)
                } catch (e: Exception) {
                    emptyList()
                }
                // Each successful lookup resets discount to 0 and conversion to 1, sets the unit
                // to the item's base satuan, and prefers the last purchase HPP over the stored
                // HPP.
                state = state.copy(
                    inputKodeBrg = barang.kode,
                    selectedBarang = barang.toModel(),
                    listMultiPrice = prices,
                    inputHPP = barang.lastHpp
                        ?: barang.hpp
                        ?: 0.0,
                    inputQty = if (isEdit) previousQty else 1.0,
                    inputDiscount = 0.0,
                    konversi = 1.0,
                    satuan2 = barang.satuan,
                    focusRequesterTarget = if (prices.isNotEmpty()) {
                        // Items with several units put focus on the unit field first, so a unit
                        // can be picked before the quantity.
                        PembelianState.FocusTarget.Satuan
                    } else {
                        PembelianState.FocusTarget.Qty
                    },
                    initialHPP = barang.hpp ?: 0.0,
                    showVarianSelector = list.isNotEmpty() && varian == null,
                    varianOptions = if (list.isNotEmpty()) list else emptyList(),
                    selectedVarianId = varian?.id,
                    selectedVarianLabel = if (varian != null) {
                        "${varian.nilai1 ?: ""}${varian.nilai2?.let { " / $it" } ?: ""}"
                    } else ""
                )
            } else {
                // The unmatched code stays in the input field, and the previously selected item is
                // not cleared.
                state = state.copy(
                    toastMessage = "Barang tidak ditemukan",
                    toastLevel = ToastLevel.Warning,
                    showAddBarangModal = true,
                    inputKodeBrg = searchKode
                )
            }
        } catch (e: Exception) {
            // Any failure outside the guarded DAO calls ends here as an error toast, leaving the
            // rest of the form as it was.
            state = state.copy(
                toastMessage = "Error: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
    }
}

/**
 * Alokasi biaya perolehan ke setiap item pembelian.
 * Metode: Alokasi proporsional berdasarkan total nilai pembelian per item.
 *
 * Rumus: biaya_alokasi_item = total_biaya_perolehan × (total_nilai_pembelian_item / total_nilai_semua_item)
 *
 * Kapan biaya TIDAK masuk HPP:
 * - Total biaya perolehan = 0
 * - Tidak ada item pembelian aktif
 */
public fun hitungAlokasiBiayaPerolehan(
    items: List<Pair<Int, Double>>, // Pair<index, totalNilai>
    totalBiayaPerolehan: Double
): Map<Int, Double> {
    // A zero or negative cost, or no items, allocates nothing, so callers must treat missing keys
    // as zero.
    if (totalBiayaPerolehan <= 0.0 || items.isEmpty()) return emptyMap()
    // Values are summed as given, so a negative value lowers the total and gets a negative share.
    val totalNilai = items.sumOf { it.second }
    // This guards against dividing by a zero total. Example: a cost of 100 over values 300 and 100
    // gives 75 and 25.
    if (totalNilai <= 0.0) return emptyMap()
    // Each index gets its share. If an index appears twice, associate keeps only the later pair,
    // although both values were counted in the total.
    return items.associate { (idx, nilai) ->
        idx to (totalBiayaPerolehan * nilai / totalNilai)
    }
}

/**
 * biayaPerolehan is a total for all qty units, so the result is an HPP per unit. A negative qty
 * also returns hargaBeli unchanged.
 */
public fun hitungHppDenganBiayaPerolehan(
    hargaBeli: Double,
    biayaPerolehan: Double,
    qty: Double
): Double {
    // A zero quantity would divide by zero, so the purchase price is returned unchanged. Example:
    // price 10, cost 20, qty 4 gives 15.
    if (qty <= 0.0) return hargaBeli
    return hargaBeli + (biayaPerolehan / qty)
}

/**
 * Mengonversi hargaInput berdasarkan tipePpn dan ppnRate.
 *
 * - tipePpn = "INCLUDED": hargaInput = harga SUDAH termasuk PPN → kurangi PPN
 *   HPP = hargaInput / (1 + ppnRate/100)
 * - tipePpn = "EXCLUDED": hargaInput = harga BELUM PPN → langsung pakai
 *   HPP = hargaInput
 */
public fun hitungHppByTipePpn(
    hargaInput: Double,
    tipePpn: String,
    ppnRate: Double
): Double {
    // A rate of zero or below leaves an INCLUDED price unchanged, as if it held no tax.
    return if (tipePpn == "INCLUDED") {
        // Example: 111 with a rate of 11 gives 100. Any type other than the exact text "INCLUDED"
        // is treated as excluding tax.
        if (ppnRate > 0) hargaInput / (1.0 + ppnRate / 100.0) else hargaInput
    } else {
        hargaInput // EXCLUDED — nilai sudah tanpa PPN
    }
}
