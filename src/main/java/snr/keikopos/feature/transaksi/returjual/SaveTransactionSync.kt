package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.models.ReturJualModel
import kotlin.time.Clock

/**
 * Restocks returned variants, frees their units, recomputes product stock, then syncs items; a
 * failed unit update or item sync is swallowed, any other failure is passed to the caller.
 */
internal suspend fun saveTransactionSync(details: List<ReturJualModel>) {
    try {
        // 1. Update stock (increase)
        val varianDao = DatabaseHelper.database.barangVarianDao()
        val stockDao = DatabaseHelper.database.stockDao()
        
        details.filter { it.varianId != null }.forEach { item ->
            val varian = varianDao.selectById(item.varianId!!)
            if (varian != null) {
                // A null quantity adds zero, leaving stock unchanged for that variant.
                varianDao.updateStok(varian.id, varian.stok + (item.qty ?: 0.0), Clock.System.now().toEpochMilliseconds())

                // Mark the returned unit as available again; failures here only skip this item
                try {
                    val unitDao = DatabaseHelper.database.barangUnitDao()
                    if (item.unitId != null) {
                        unitDao.updateStatus(item.unitId, "TERSEDIA")
                    } else {
                        // Without a unit id, the unit is found through the variant's barcode.
                        val barcode = varianDao.selectById(item.varianId!!)?.barcode
                        if (barcode != null) {
                            val unit = unitDao.selectByBarcode(barcode)
                            if (unit != null) {
                                unitDao.updateStatus(unit.id, "TERSEDIA")
                            }
                        }
                    }
                } catch (e: Exception) { }
            }
        }

        // Each product code is recomputed once from its variants, after all variant stock changes
        // are applied.
        details.filter { it.kodeBarang != null }.map { it.kodeBarang!! }.distinct().forEach { kode ->
            syncStockFromVariants(kode, stockDao)
        }

        // 2. Sync each item that has a product code, blocking until it is done
        details.forEach { item ->
            if (item.kodeBarang != null) {
                // Blocks the calling thread per item, so items sync one after another.
                kotlinx.coroutines.runBlocking {
                    try {
                        ReturJualStockSync().returnItemToStock(item)
                    } catch (e: Exception) { }
                }
            }
        }
    } catch (e: Exception) {
        throw e
    }
}
