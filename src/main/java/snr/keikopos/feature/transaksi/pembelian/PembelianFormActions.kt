/*
 * Holds small PembelianViewModel actions, each of which replaces the state with a copy. The
 * setters for tax type, quantity and HPP store their value without any check. saveExpedisiBaru
 * writes to the database in a coroutine, then reloads the list and selects the new entry.
 * openBatchDialog loads the batches before setting any state, so it blocks its caller until the
 * query returns.
 */
package snr.keikopos.feature.transaksi.pembelian

import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.ExpedisiEntity

// Pembelian action helpers: save a new shipping company, change the tax type, quantity and
// cost fields, and open or close the batch dialog for the purchase screen.
fun PembelianViewModel.saveExpedisiBaru() {
    val nama = state.inputNamaExpedisiBaru.trim()
    // A blank name saves nothing and leaves the dialog open with its inputs.
    if (nama.isBlank()) return

    scope.launch {
        try {
            // Each save gets a new random UUID, so saving the same name twice creates two entries.
            val newId = UUID.randomUUID().toString()
            // A blank address or phone is stored as null. The name is trimmed, but these two are
            // stored untrimmed.
            val e = ExpedisiEntity(
                id = newId,
                namaExpedisi = nama,
                alamat = state.inputAlamatExpedisiBaru.ifBlank { null },
                telepon = state.inputTeleponExpedisiBaru.ifBlank { null },
                updatedAt = System.currentTimeMillis()
            )
            DatabaseHelper.getDatabase().expedisiDao().upsert(e)
            // Reload the whole list after the upsert so the new entry shows up among the choices
            // right away.
            val list = DatabaseHelper.getDatabase().expedisiDao().selectAllList()
            state = state.copy(
                listExpedisi = list,
                showInputExpedisiBaru = false,
                inputNamaExpedisiBaru = "",
                inputAlamatExpedisiBaru = "",
                inputTeleponExpedisiBaru = ""
            )
            // Select the new entry only after the list holding it is in state.
            state = state.copy(
                selectedExpedisiId = e.id
            )
        } catch (e: Exception) {
            // A failure is only printed; the input dialog stays open with its text.
            println("Error saving expedisi: ${e.message}")
        }
    }
}

fun PembelianViewModel.onTipePpnChange(value: String) {
    state = state.copy(inputTipePpn = value)
}

/**
 * Zero or negative quantities are stored as given.
 */
fun PembelianViewModel.onQtyChange(value: Double) {
    state = state.copy(inputQty = value)
}

fun PembelianViewModel.onHPPChange(value: Double) {
    state = state.copy(inputHPP = value)
}

fun PembelianViewModel.openBatchDialog(index: Int) {
    // An out-of-range index or an item with no kodeBarang leaves the state unchanged.
    val item = state.cartItems.getOrNull(index) ?: return
    val kodeBarang = item.kodeBarang ?: return
    val batches = try {
        // runBlocking holds the calling thread until the batch query returns, so the dialog opens
        // already filled with this item's batches.
        runBlocking {
            DatabaseHelper.getDatabase().batchStockDao().selectByBarang(kodeBarang)
        }
    } catch (e: Exception) {
        // If the query fails, the dialog still opens, just with no batch candidates to pick from.
        emptyList<BatchStockEntity>()
    }
    // The form fields start from the line's own batch number and expiry, empty when unset, not
    // from the loaded candidates.
    state = state.copy(
        showBatchDialog = true,
        batchDialogIndex = index,
        batchDialogNoBatch = item.noBatch ?: "",
        batchDialogTglExpired = item.tglExpired ?: "",
        batchDialogAvailable = batches
    )
}

/**
 * This only hides the dialog. Its index and fields stay in state until openBatchDialog overwrites
 * them.
 */
fun PembelianViewModel.closeBatchDialog() {
    state = state.copy(
        showBatchDialog = false
    )
}
