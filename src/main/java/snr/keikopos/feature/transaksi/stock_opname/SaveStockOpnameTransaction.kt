package snr.keikopos.feature.transaksi.stock_opname

import kotlin.time.Clock
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.models.StockOpnameModel

/**
 * Applies a stock-opname count as the new absolute stock: a unit id wins over a variant id, and
 * with neither only the item-level sync runs. Any exception is swallowed, so a failed save is
 * silent to the caller.
 */
internal suspend fun saveStockOpnameTransaction(finalTrx: StockOpnameModel) {
    try {
        val unitId = finalTrx.unitId
        val varianId = finalTrx.varianId

        if (unitId != null) {
            // 🔹 A. Barang unit-based → update barang_unit
            val unitDao = DatabaseHelper.database.barangUnitDao()
            // An unknown unit ends the save quietly, skipping the item-level sync as well.
            val unit = unitDao.selectById(unitId) ?: return
            // A missing count is stored as 0.0, so the unit is then marked HABIS.
            val newStok = finalTrx.sekarang ?: 0.0
            unitDao.upsert(unit.copy(stok = newStok, updatedAt = Clock.System.now().toEpochMilliseconds()))
            // Update status HABIS jika stok <= 0, TERSEDIA jika stok > 0
            if (newStok <= 0.0) {
                unitDao.updateStatus(unit.id, "HABIS")
            } else {
                unitDao.updateStatus(unit.id, "TERSEDIA")
            }
            // Unit-based items are not synchronized from variants
            return
        } else if (varianId != null) {
            // 🔹 B. Barang biasa (berbasis varian)
            val varianDao = DatabaseHelper.database.barangVarianDao()
            // An unknown variant skips the stock writes but still reaches the item-level sync
            // below.
            val varian = varianDao.selectById(varianId)
            if (varian != null) {
                val newStok = finalTrx.sekarang ?: 0.0
                varianDao.updateStok(varian.id, newStok, Clock.System.now().toEpochMilliseconds())
                
                // Update barang_unit yang terkait dengan varian ini (synchronize stock)
                try {
                    val unitDao = DatabaseHelper.database.barangUnitDao()
                    // Find barang_unit by barcode of varian
                    val varianEntity = varianDao.selectById(varianId)
                    // The unit mirroring the variant is matched by barcode; a variant without a
                    // barcode updates no unit.
                    varianEntity?.barcode?.let { barcode ->
                        val unit = unitDao.selectByBarcode(barcode)
                        unit?.let {
                            unitDao.upsert(it.copy(stok = newStok, updatedAt = Clock.System.now().toEpochMilliseconds()))
                            if (newStok <= 0.0) {
                                unitDao.updateStatus(it.id, "HABIS")
                            } else {
                                unitDao.updateStatus(it.id, "TERSEDIA")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failed unit update must not block the stock synchronization below
                }
            }
        }

        // 🔹 Sinkronisasi stok barang
        finalTrx.kodeBarang?.let { kode ->
            val dao = DatabaseHelper.database.stockDao()
            // Runs after the variant write, so the item stock is rebuilt from the updated variant.
            syncStockFromVariants(kode, dao)
        }
    } catch (ex: Exception) { }
}
