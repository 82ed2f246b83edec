/*
 * Adjusts batch_stock rows for one item at one location whenever a transaction moves stock. Each
 * public handler picks a direction and hands off to take, which lowers stock, or put, which raises
 * it. Both read the item's rows through batchStockDao and write them back one row at a time with
 * upsert.
 */
package snr.keikopos.feature.transaksi.batch

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BatchStockEntity

/**
 * Keeps batch stock (batch_stock) in step with the transactions. Goods out take from the named
 * batch, or, with none named, from the batches of that location that expire first; goods in add
 * to the named batch (a new row when the location has none). Items without batches are left alone.
 */
object BatchStockSync {
    suspend fun onPenjualan(kodeBarang: String, noBatch: String?, lokasi: String, qtyTerjual: Double) =
        take(kodeBarang, noBatch, lokasi, qtyTerjual)

    /**
     * A sale deleted from history: back into its batch, or for a line without one into the batch a sale takes from
     * first (the first to expire that still has stock, else the last emptied).
     */
    suspend fun onHapusPenjualan(kodeBarang: String, noBatch: String?, lokasi: String, qty: Double) {
        // Only rows at the sale's location count. With no batch named, the first row with stock in
        // selectByBarang order is used, else the last row. With no rows at all, the quantity is
        // not put back anywhere.
        val rows = DatabaseHelper.database.batchStockDao().selectByBarang(kodeBarang).filter { it.lokasi == lokasi }
        put(kodeBarang, noBatch?.takeIf { it.isNotBlank() } ?: (rows.firstOrNull { it.stok > 0 } ?: rows.lastOrNull())?.noBatch, lokasi, qty)
    }

    /**
     * The sign of jumlahMasuk picks the direction: -3 takes 3 from the batch, 5 puts 5 back, and 0
     * changes nothing.
     */
    suspend fun onReturJual(kodeBarang: String, noLabel: String?, lokasi: String, jumlahMasuk: Double) =
        if (jumlahMasuk < 0) take(kodeBarang, noLabel, lokasi, -jumlahMasuk) else put(kodeBarang, noLabel, lokasi, jumlahMasuk)

    suspend fun onReturBeli(kodeBarang: String, noBatch: String?, lokasi: String, qty: Double) =
        take(kodeBarang, noBatch, lokasi, qty)

    suspend fun onSPK(barangKode: String, batchNo: String?, kodeLokasi: String, qty: Double) =
        take(barangKode, batchNo, kodeLokasi, qty)

    private suspend fun put(kodeBarang: String, noBatch: String?, lokasi: String, qty: Double) {
        // Nothing is added without a batch number. A new row's id joins item code, batch number
        // and location with hyphens.
        if (noBatch.isNullOrBlank() || qty <= 0) return
        val dao = DatabaseHelper.database.batchStockDao()
        val row = dao.selectByBarang(kodeBarang).firstOrNull { it.noBatch == noBatch && it.lokasi == lokasi }
        // A new row takes its expiry from whatever row selectByNoBatch returns for that batch
        // number, or none if it returns nothing.
        val expired = row?.tglExpired ?: dao.selectByNoBatch(noBatch)?.tglExpired
        dao.upsert(row?.copy(stok = row.stok + qty) ?: BatchStockEntity("$kodeBarang-$noBatch-$lokasi", kodeBarang, noBatch, expired, lokasi, qty))
    }

    private suspend fun take(kodeBarang: String, noBatch: String?, lokasi: String, qty: Double) {
        if (qty <= 0) return
        val dao = DatabaseHelper.database.batchStockDao()
        // With no batch named, every row of the location qualifies, taken in the order
        // selectByBarang returns them. For example, rows of 2 and 5 with a qty of 4 end at 0 and
        // 3. If the rows hold less than qty, all of them are brought to zero and the rest is not
        // recorded.
        val rows = dao.selectByBarang(kodeBarang).filter { it.lokasi == lokasi && (noBatch.isNullOrBlank() || it.noBatch == noBatch) }
        var left = qty
        for (row in rows.filter { it.stok > 0 }) {
            if (left <= 0) break
            val used = minOf(left, row.stok)
            dao.upsert(row.copy(stok = row.stok - used))
            left -= used
        }
    }
}
