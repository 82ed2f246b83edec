/*
 * Puts returned quantities of lines without a varian back into their location's stock.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.feature.transaksi.penjualan.adjustLokasiStock
import snr.keikopos.models.ReturJualModel

/**
 * Per-line sync of a sales return: the returned goods go back into the stock of their location
 * (lines with a varian are counted on the varian by the caller). The upload to the server is the
 * repository's (uploadUnsynced).
 */
class ReturJualStockSync {
    suspend fun returnItemToStock(item: ReturJualModel) {
        val kode = item.kodeBarang ?: return
        // A line with no location goes to "TK", and a null qty adds 0.
        if (item.varianId == null) adjustLokasiStock(kode, item.lokasi ?: "TK", item.qty ?: 0.0)
    }
}
