/*
 * Fetches the batch stock rows for one item code from the batch stock DAO.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.db.DatabaseHelper

suspend fun batchStocksByBarang(kodeBarang: String) =
    DatabaseHelper.database.batchStockDao().selectByBarang(kodeBarang)
