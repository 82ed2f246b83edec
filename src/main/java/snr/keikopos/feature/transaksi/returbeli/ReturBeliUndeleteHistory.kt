/*
 * Restores a deleted purchase return and refreshes history. Unit statuses from its details are set
 * back to TERSEDIA first, then the repository undeletes the transaction and the outcome is shown
 * as a toast.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturBeliHeadModel

/**
 * Memulihkan retur yang sebelumnya dihapus, lalu refresh history.
 */
internal class ReturBeliUndeleteHistory(
    private val viewModel: ReturBeliViewModel,
    private val item: ReturBeliHeadModel
) {
    suspend operator fun invoke() {
        try {
            // Status unit pada detail dikembalikan ke TERSEDIA; kegagalan di sini diabaikan
            try {
                val details = viewModel.localReturBeliRepository.getDetails(item.noTrx)

                if (!details.isNullOrEmpty()) {
                    val barangUnitDao = DatabaseHelper.getDatabase().barangUnitDao()

                    // Only details with a non-null unitId are updated. Any exception in this inner
                    // block is swallowed, so the undelete still runs even if no unit status was
                    // restored.
                    details.filter { it.unitId != null }.forEach { detail ->
                        barangUnitDao.updateStatus(detail.unitId!!, "TERSEDIA")
                    }
                }

            } catch (e: Exception) {
            }

            // Runs after the unit updates, so units can already be TERSEDIA even when this returns
            // false.
            val success = viewModel.returBeliRepository.undeleteTransaction(item.noTrx)
            if (success) {
                viewModel.state = viewModel.state.copy(toastMessage = "Transaksi berhasil dipulihkan", toastLevel = ToastLevel.Success)
                viewModel.loadHistory() // Refresh history
            } else {
                viewModel.state = viewModel.state.copy(toastMessage = "Gagal memulihkan transaksi", toastLevel = ToastLevel.Danger)
            }
        } catch (e: Exception) {
            viewModel.state = viewModel.state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)

        } finally {
            // Clears isLoading whether the undelete succeeded, failed or threw.
            viewModel.state = viewModel.state.copy(isLoading = false)
        }
    }
}
