package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BatchStockEntity

/**
 * Mengambil daftar batch stok berdasarkan kode barang.
 *
 * @param kodeBarang Kode barang yang ingin diambil batch-nya.
 * @return Daftar batch untuk barang tersebut.
 */
suspend fun ReturBeliViewModel.loadBatchesByKodeBarang(kodeBarang: String): List<BatchStockEntity> {
    // The database is fetched on every call rather than held by the view model.
    val batchStockDao = DatabaseHelper.getDatabase().batchStockDao()

    // An unknown code yields whatever the DAO returns for no match.
    return batchStockDao.selectByBarang(kodeBarang)
}
