/*
 * Restores a deleted retur by its noTrx through the repository. It shows a success toast and
 * reloads history when the repository reports success, and a danger toast on failure or exception.
 * isLoading is cleared in every case.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturJualHeadModel

internal suspend fun undeleteHistoryBody(viewModel: ReturJualViewModel, item: ReturJualHeadModel) {
    try {
        val success = viewModel.returJualRepository.undeleteTransaction(item.noTrx)
        if (success) {
            viewModel.state = viewModel.state.copy(toastMessage = "Transaksi berhasil dipulihkan", toastLevel = ToastLevel.Success)
            // History is reloaded only on success, after the toast is set.
            viewModel.loadHistory()
        } else {
            viewModel.state = viewModel.state.copy(toastMessage = "Gagal memulihkan transaksi", toastLevel = ToastLevel.Danger)
        }
    } catch (e: Exception) {
        viewModel.state = viewModel.state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
    } finally {
        viewModel.state = viewModel.state.copy(isLoading = false)
    }
}
