/*
 * Lowers each sold variant's stock, marks the matching unit as sold, then recomputes per-item
 * stock from variants and reduces batch stock. The passes run in that order over the same details,
 * so the per-item sync reads the already-lowered variant stock.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.time.Clock
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.feature.transaksi.batch.BatchStockSync
import snr.keikopos.models.JualDetailModel

/**
 * Update barang_varian.stok langsung setelah penjualan,
 * lalu tandai barang_unit terjual dan sinkronkan stok per kode barang dan batch.
 */
internal suspend fun syncStockAfterSale(details: List<JualDetailModel>) {
    // Any exception here ends all remaining work, so a failure in an early pass leaves the later
    // passes undone.
    try {
        val varianDao = DatabaseHelper.database.barangVarianDao()
        val stockDao = DatabaseHelper.database.stockDao()

        // Update barang_varian.stok langsung
        for (detail in details) {
            if (detail.varianId != null) {
                val varian = varianDao.selectById(detail.varianId!!) ?: continue
                // Stock is clamped at zero: stok 2.0 with qty 5.0 gives 0.0, and a null qty leaves
                // stock unchanged.
                val newStok = (varian.stok - (detail.qty ?: 0.0)).coerceAtLeast(0.0)
                varianDao.updateStok(varian.id, newStok, Clock.System.now().toEpochMilliseconds())

                // Opsional: update barang_unit status, kegagalan diabaikan
                try {
                    val unitDao = DatabaseHelper.database.barangUnitDao()
                    val unitId = detail.unitId
                    if (unitId != null) {
                        unitDao.updateStatus(unitId, "TERJUAL")
                    } else {
                        // Without a unit id, the unit is found through the variant's barcode, read
                        // again after the stock update.
                        val varianEntity = varianDao.selectById(detail.varianId!!)
                        val barcode = varianEntity?.barcode
                        if (barcode != null) {
                            val unit = unitDao.selectByBarcode(barcode)
                            if (unit != null) unitDao.updateStatus(unit.id, "TERJUAL")
                        }
                    }
                } catch (_: Exception) {}
            }
        }

        // Sinkronkan stok per kode barang dari varian
        val uniqueKodeBarang = details.mapNotNull { it.kodeBarang }.distinct()
        for (kodeBarang in uniqueKodeBarang) {
            syncStockFromVariants(kodeBarang, stockDao)
        }

        // Kurangi stok batch per item
        for (detail in details) {
            // Details without a code are skipped; a missing location becomes "TK" and a null qty
            // sends 0.0.
            detail.kodeBarang?.let { kodeBarang ->
                BatchStockSync.onPenjualan(
                    kodeBarang = kodeBarang,
                    noBatch = detail.noBatch,
                    lokasi = detail.lokasi ?: "TK",
                    qtyTerjual = detail.qty ?: 0.0
                )
            }
        }
    } catch (e: Exception) {
        // Silently fail
    }
}
