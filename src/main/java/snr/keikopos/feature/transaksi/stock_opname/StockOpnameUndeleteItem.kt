/*
 * Restores a deleted stock opname entry in a coroutine on the view model scope, reports the
 * outcome as a toast in the view model state, and reloads the history list only when the restore
 * succeeds.
 */
package snr.keikopos.feature.transaksi.stock_opname

import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.StockOpnameModel

fun StockOpnameViewModel.undeleteHistory(item: StockOpnameModel) {
    scope.launch {
        try {
            val localId = item.id
            val success = stockOpnameRepository.undeleteTransaction(localId)

            if (success) {
                state = state.copy(
                    toastMessage = "Berhasil dipulihkan",
                    toastLevel = ToastLevel.Success
                )
                loadHistory() // reload daftar
            } else {
                state = state.copy(
                    toastMessage = "Gagal memulihkan",
                    toastLevel = ToastLevel.Danger
                )
            }
        } catch (e: Exception) {
            // If the exception has no message, the toast shows the text null after the prefix.
            state = state.copy(
                toastMessage = "Error: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
        // Runs after success, failure or a caught exception, so loading is cleared on each of
        // those paths.
        state = state.copy(isLoading = false)
    }
}
