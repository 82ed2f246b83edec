/*
 * Returns the batch stock rows for one item code directly from the batch DAO, without touching
 * view-model state.
 */
package snr.keikopos.feature.transaksi.stock_opname

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BatchStockEntity

internal suspend fun fetchBatchesForBarang(kodeBarang: String): List<BatchStockEntity> {
    val dao = DatabaseHelper.getDatabase().batchStockDao()
    return dao.selectByBarang(kodeBarang)
}
