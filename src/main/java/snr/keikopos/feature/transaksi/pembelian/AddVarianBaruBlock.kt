/*
 * Adds a new variant for a product, then brings the purchase screen up to date so it shows and
 * selects that variant. The variant is upserted with a random id. Stock is then synced from the
 * product's variants. The non-deleted variants are reloaded and put into the state as the options.
 * Any exception is only printed, so the state keeps its old values.
 */
package snr.keikopos.feature.transaksi.pembelian

import java.util.UUID
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.shared.VarianBaruData
import snr.keikopos.models.BarangModel

/**
 * Menyimpan varian baru untuk [barang], menyinkronkan stok dari varian,
 * lalu memilih varian tersebut di state pembelian.
 */
internal suspend fun addVarianBaruBlock(
    barang: BarangModel, data: VarianBaruData
,
    viewModel: PembelianViewModel
) {
    try {
        val db = DatabaseHelper.database
        val varianDao = db.barangVarianDao()
        val now = System.currentTimeMillis()

        val varianId = UUID.randomUUID().toString()
        // The label fields nama2 and nama3 are filled only when their values are non-blank. The
        // price falls back to 0.0 when the product has no HPP.
        val varianEntity = BarangVarianEntity(
            id = varianId,
            kodeBarang = barang.kode,
            barcode = data.barcode,
            nama1 = "Varian",
            nilai1 = data.nama,
            nama2 = if (!data.nilai2.isNullOrBlank()) "Atribut2" else null,
            nilai2 = data.nilai2,
            nama3 = if (!data.nilai3.isNullOrBlank()) "Atribut3" else null,
            nilai3 = data.nilai3,
            harga = barang.hpp ?: 0.0,
            gambar = null,
            mtime = now,
            isDeleted = 0,
            isSynced = 0,
        )
        varianDao.upsert(varianEntity)

        // This runs after the upsert, so the new variant row already exists when stock is synced
        // from the product's variants.
        syncStockFromVariants(barang.kode, db.stockDao())

        // Rows with isDeleted other than 0 are dropped, so the list can still contain the variant
        // just inserted.
        val updatedList = varianDao.selectByBarang(barang.kode)
            .filter { it.isDeleted == 0 }

        // The label joins nama and nilai2 with a slash. For example, "Merah" and "XL" give "Merah
        // / XL", and a blank nilai2 gives just "Merah". Focus moves to Satuan when multi-prices
        // exist, otherwise to Qty.
        viewModel.state = viewModel.state.copy(
            varianOptions = updatedList,
            selectedVarianId = varianId,
            selectedVarianLabel = "${data.nama}${if (!data.nilai2.isNullOrBlank()) " / ${data.nilai2}" else ""}",
            focusRequesterTarget = if (viewModel.state.listMultiPrice.isNotEmpty()) PembelianState.FocusTarget.Satuan else PembelianState.FocusTarget.Qty,
            showVarianSelector = false,
        )

        println("[Pembelian] Varian baru ditambahkan: ${data.nama} (${barang.kode})")
    } catch (e: Exception) {
        println("[Pembelian] Error tambah varian: ${e.message}")
    }
}
