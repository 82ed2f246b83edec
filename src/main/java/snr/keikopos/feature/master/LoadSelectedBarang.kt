package snr.keikopos.feature.master

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.v_BarangModel

/**
 * Loads stock and batch data untuk selected barang.
 */
suspend fun loadSelectedBarang(
    db: KeikoDatabase,
    item: v_BarangModel,
    lokasi: androidx.compose.runtime.MutableState<String>,
    stokAwal: androidx.compose.runtime.MutableDoubleState,
    batchNoBatch: androidx.compose.runtime.MutableState<String>,
    batchTglExpired: androidx.compose.runtime.MutableState<String>,
    batchStok: androidx.compose.runtime.MutableDoubleState
) {
    // Stock is matched by the current lokasi; with no matching row, stokAwal falls back to 0.0.
    val stockList = db.stockDao().selectByKode(item.kode)
    val stockCurrent = stockList.firstOrNull { it.lokasi == lokasi.value }
    stokAwal.doubleValue = stockCurrent?.awal ?: 0.0

    // Only batches at the current lokasi, not deleted and with stock above zero count; the first
    // one left fills the batch fields.
    val batchList = db.batchStockDao().selectByBarang(item.kode)
        .filter { it.isDeleted == 0 && it.stok > 0 && it.lokasi == lokasi.value }
    if (batchList.isNotEmpty()) {
        val firstBatch = batchList.first()
        batchNoBatch.value = firstBatch.noBatch
        batchTglExpired.value = firstBatch.tglExpired ?: ""
        batchStok.doubleValue = firstBatch.stok
    } else {
        batchNoBatch.value = ""
        batchTglExpired.value = ""
        batchStok.doubleValue = 0.0
    }
}
