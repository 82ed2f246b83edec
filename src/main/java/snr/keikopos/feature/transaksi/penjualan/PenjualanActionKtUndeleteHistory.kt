/*
 * Restores a deleted sale by its transaction number through the view model's repository, shows a
 * success or error toast, and reloads the transaction list only when the restore did not throw.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.JualHeadModel

/**
 * Memulihkan transaksi yang sudah dihapus lalu memuat ulang daftar transaksi.
 */
internal object PenjualanHistoryActions {
  internal suspend fun undeleteHistoryTransaction(viewModel: PenjualanViewModel, item: JualHeadModel) {
    try {
      viewModel.jualRepository.undeleteSale(item.noTrx)
      notify(viewModel, "Transaksi berhasil dipulihkan", ToastLevel.Success)
      loadTransactions(viewModel)
    } catch (e: Exception) {
      notify(viewModel, "Gagal memulihkan: ${e.message}", ToastLevel.Danger)
    } finally {
      // Runs after both success and failure, so the loading flag is cleared even when the restore
      // or the reload throws.
      viewModel.state = viewModel.state.copy(isLoading = false)
    }
  }
}
