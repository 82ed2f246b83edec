package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturBeliHeadModel

/**
 * Menghapus transaksi retur pembelian berdasarkan nomor transaksinya.
 *
 * Setelah transaksi berhasil dihapus, riwayat akan dimuat ulang untuk
 * memperbarui UI. Status loading selalu dimatikan di akhir proses.
 *
 * @param item Item head retur beli yang akan dihapus.
 */
suspend fun ReturBeliViewModel.deleteHistory(item: ReturBeliHeadModel) {
    // Loading is never set to true in this function, so the caller must set it; the finally block
    // only clears it, on success, failure or exception.
    try {
        val success = returBeliRepository.deleteTransaction(item.noTrx)
        if (success) {
            state = state.copy(
                toastMessage = "Transaksi berhasil dihapus",
                toastLevel = ToastLevel.Success
            )
            // History is reloaded only after a confirmed delete, so a failed or thrown delete
            // leaves the shown list unchanged.
            loadHistory()
        } else {
            state = state.copy(
                toastMessage = "Gagal menghapus transaksi",
                toastLevel = ToastLevel.Danger
            )
        }
    } catch (e: Exception) {
        // Any exception becomes a danger toast, so the message may read "Error: null" when the
        // exception has no message.
        state = state.copy(
            toastMessage = "Error: ${e.message}",
            toastLevel = ToastLevel.Danger
        )
    } finally {
        state = state.copy(isLoading = false)
    }
}
