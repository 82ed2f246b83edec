/*
 * Deletes a stock-opname history entry by its id and reports the outcome as a toast. History is
 * reloaded only when the repository reports success.
 */
package snr.keikopos.feature.transaksi.stock_opname

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.StockOpnameModel

internal suspend fun StockOpnameViewModel.deleteHistoryItem(item: StockOpnameModel) {
    try {
        val success = stockOpnameRepository.deleteTransaction(item.id)
        if (success) {
            state = state.copy(
                toastMessage = "Berhasil dihapus",
                toastLevel = ToastLevel.Success
            )
            loadHistory()
        } else {
            state = state.copy(
                toastMessage = "Gagal menghapus",
                toastLevel = ToastLevel.Danger
            )
        }
    } catch (e: Exception) {
        state = state.copy(
            toastMessage = "Error: ${e.message}",
            toastLevel = ToastLevel.Danger
        )
    }
    // Runs after success, failure and exceptions alike, so the loading flag is always cleared.
    // This function never sets it to true.
    state = state.copy(
        isLoading = false
    )
}
