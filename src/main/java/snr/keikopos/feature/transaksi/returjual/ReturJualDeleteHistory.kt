/*
 * Deletes a sales-return transaction by its number and starts batch cleanup without waiting for
 * it. It then reports the outcome as a toast in state and reloads the history.
 */
package snr.keikopos.feature.transaksi.returjual

import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturJualHeadModel

suspend fun ReturJualViewModel.deleteHistory(item: ReturJualHeadModel) {
    try {
        // Details are read before the delete. If that read fails, it becomes null instead of
        // stopping the delete.
        val details = try { localReturJualRepository.getDetails(item.noTrx) } catch (e: Exception) { null }
        val ok = returJualRepository.deleteTransaction(item.noTrx)
        if (!ok) {
            state = state.copy(toastMessage = "Gagal menghapus transaksi", toastLevel = ToastLevel.Danger)
            return
        }
        // Because this is launched, the success toast and the history reload run without waiting
        // for batch cleanup.
        scope.launch { removeDeletedBatches(details) }

        state = state.copy(toastMessage = "Transaksi berhasil dihapus", toastLevel = ToastLevel.Success)
        loadHistory()
    } catch (e: Exception) {
        state = state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
    } finally {
        // This runs after success, failure and the early return, so the confirmation dialog is
        // hidden every time.
        state = state.copy(deleteConfirmVisible = false)
    }
}
