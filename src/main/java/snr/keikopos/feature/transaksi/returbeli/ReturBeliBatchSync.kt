package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.feature.transaksi.batch.BatchStockSync
import snr.keikopos.models.ReturBeliModel

/**
 * Menyinkronkan stok batch untuk satu item retur pembelian.
 *
 * Kode barang, no batch, lokasi (default "TK"), dan qty (default 0)
 * pada detail retur diteruskan ke BatchStockSync.
 *
 * @param item Detail retur pembelian.
 */
suspend fun ReturBeliViewModel.syncReturBeliBatch(item: ReturBeliModel) {
    // A null kode barang throws here, before any batch sync runs.
    val kodebarang = item.kodeBarang!!
    val noBatch = item.noBatch
    // Missing location falls back to "TK"; missing qty becomes 0.0, so the sync still runs with
    // zero quantity. noBatch is passed as is, possibly null.
    val lokasi = item.lokasi ?: "TK"
    val qty = item.qty ?: 0.0

    BatchStockSync.onReturBeli(kodebarang, noBatch, lokasi, qty)
}
