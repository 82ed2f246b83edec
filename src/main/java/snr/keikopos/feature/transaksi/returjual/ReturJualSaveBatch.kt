/*
 * Passes a saved return line to batch stock sync as incoming stock. A missing location becomes
 * "TK" and a missing quantity becomes 0.0.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.feature.transaksi.batch.BatchStockSync
import snr.keikopos.models.ReturJualModel

/**
 * A null kodeBarang throws NullPointerException before any sync runs.
 */
suspend fun syncReturJualBatch(item: ReturJualModel) {
    BatchStockSync.onReturJual(
        kodeBarang  = item.kodeBarang!!,
        noLabel     = item.noBatch,
        lokasi      = item.lokasi ?: "TK",
        jumlahMasuk = item.qty ?: 0.0
    )
}
