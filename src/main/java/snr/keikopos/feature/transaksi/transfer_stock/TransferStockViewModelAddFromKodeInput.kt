/*
 * Resolves a scanned or typed code to an item at the source location and loads it into the
 * transfer-stock entry state. The code is tried as a variant barcode, then a unit barcode, then a
 * batch number, and otherwise used as the item code itself. The stock row, item detail, unit
 * prices, variants and available units then decide which selector appears and which field gets
 * focus. A failing DAO lookup falls back to null or an empty list, while other failures end in an
 * error notice.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.BarangMultiPriceModel

suspend fun TransferStockViewModel.addFromKodeInput(kode: String) {
    try {
        // Cek variant berdasarkan barcode
        val varianByBarcode = try {
            DatabaseHelper.database.barangVarianDao().selectByBarcode(kode)
        } catch (e: Exception) { null }
        // The unit barcode is checked only when no variant matched, so at most one of the two scan
        // results is non-null.
        val unitByBarcode = if (varianByBarcode == null) {
            try {
                DatabaseHelper.database.barangUnitDao().selectByBarcode(kode)
            } catch (e: Exception) { null }
        } else null
        val resolvedKode = when {
            varianByBarcode != null -> varianByBarcode.kodeBarang
            unitByBarcode != null -> unitByBarcode.kodeBarang
            else -> try {
                // A batch number maps to its item code; with no matching batch, the raw input is
                // kept as the item code.
                val batch = DatabaseHelper.database.batchStockDao().selectByNoBatch(kode)
                batch?.kodeBarang ?: kode
            } catch (e: Exception) { kode }
        }

        // Stock is looked up at the source location only, so an item that exists but not there is
        // reported as not found.
        val stok = barangRepository.getVBarangByKodeAndLokasi(resolvedKode, state.lokasiAsal)
        if (stok == null) {
            notify("Barang tidak ditemukan", ToastLevel.Warning)
            return
        }
        val barang = barangRepository.getBarangByKode(stok.kode)
        val multiPrices = if (barang != null) {
            val base = barang.multiPrices ?: emptyList()
            val baseUnit = barang.satuan.orEmpty()
            // Satuan dasar ditambahkan di depan bila belum ada di daftar multi price
            val merged = if (baseUnit.isNotBlank() && base.none { it.satuan == baseUnit }) {
                listOf(
                    BarangMultiPriceModel(
                        id = "BASE-$kode",
                        satuan = baseUnit,
                        kodeBarang = kode,
                        qty = 1.0,
                        hargaReal = barang.harga,
                        harga = barang.harga,
                        isDefault = ""
                    )
                ) + base
            } else {
                base
            }
            merged
        } else emptyList()

        // Cek variant
        val variants = try {
            DatabaseHelper.database.barangVarianDao().selectByBarang(stok.kode)
        } catch (e: Exception) { emptyList() }

        // Cek unit/serial
        val units = try {
            // Only units with status TERSEDIA are offered or counted for focus.
            DatabaseHelper.database.barangUnitDao().selectByBarangAndLokasi(stok.kode, state.lokasiAsal)
                .filter { it.status == "TERSEDIA" }
        } catch (e: Exception) { emptyList() }

        // Tentukan focus target berdasarkan kondisi
        val focusTarget = when {
            variants.isNotEmpty() -> FocusTarget.Kode // Mau pilih variant
            units.isNotEmpty() -> FocusTarget.Kode // Mau pilih unit
            multiPrices.size > 1 -> FocusTarget.Satuan // Multi price: fokus ke satuan
            else -> FocusTarget.Qty // Langsung ke qty
        }
        // Conversion resets to 1.0 and the unit selector stays hidden whenever the item has
        // variants.
        state = (state.copy(
            focusRequesterTarget = focusTarget,
            kodeInput = stok.kode,
            activeBarang = stok,
            activeBarangDetail = barang,
            listMultiPrice = multiPrices,
            // Qty awal dari stok unit bila dipindai lewat barcode unit
            qtyInput = unitByBarcode?.let { formatInputNumber(it.stok) } ?: "1",
            selectedSatuan = stok.satuan ?: "",
            konversi = 1.0,
            // Barang variant
            showVarianSelector = variants.isNotEmpty() && varianByBarcode == null,
            varianOptions = if (variants.isNotEmpty()) variants else emptyList(),
            selectedVarianId = varianByBarcode?.id,
            selectedVarianLabel = varianByBarcode?.let {
                // Example: values "Merah" and "XL" give "Merah / XL"; a missing second value gives
                // just "Merah".
                buildString {
                    append(it.nilai1 ?: "")
                    if (it.nilai2 != null) {
                        append(" / " + it.nilai2)
                    }
                }
            }.orEmpty(),
            // Barang unit
            showUnitSelector = units.isNotEmpty() && variants.isEmpty() && unitByBarcode == null,
            unitOptions = if (units.isNotEmpty() && variants.isEmpty()) units else emptyList(),
            selectedUnitId = unitByBarcode?.id,
            selectedUnitLabel = unitByBarcode?.nama ?: unitByBarcode?.barcode ?: ""
        ))
    } catch (e: Exception) {
        // Errors from the repository calls end here as a notice, leaving the state unchanged.
        notify("Error: ${e.message}", ToastLevel.Danger)
    }
}
