/*
 * Stores a batch created from the add-batch dialog and switches the opname form to it.
 */
package snr.keikopos.feature.transaksi.stock_opname

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.global.ToastLevel

internal suspend fun StockOpnameViewModel.confirmAddBatch(batch: BatchStockEntity, noBatch: String) {
    try {
        val dao = DatabaseHelper.getDatabase().batchStockDao()
        dao.upsert(batch)
        // The batch list is reloaded after the upsert, so it includes the new batch.
        loadBatchesForBarang(state.opname.kodeBarang ?: "")
        // Both stock figures are reset to zero before hitung runs. The dialog closes only on
        // success, and failures show a danger toast instead.
        state = state.copy(
            opname = state.opname.copy(stokSistem = 0.0, stokFisik = 0.0),
            inputNoBatch = noBatch,
            selectedBatch = batch,
            showAddBatchDialog = false
        )
        hitung()
    } catch (e: Exception) {
        state = state.copy(toastMessage = "Gagal tambah batch: ${e.message}", toastLevel = ToastLevel.Danger)
    }
}
