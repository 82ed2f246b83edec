/*
 * Saves a sales-return header and its detail lines through the repository. For payment method "bg"
 * with a BG number, it also writes an outgoing BilyetGiro record linked to trxId. It then tries to
 * open the cash drawer and launches a background reload of items and history that also clears the
 * invoice cache. Finally it sets a success or warning toast and switches the view. A failure of
 * the main save ends in a danger toast, and isLoading is cleared on every path.
 */
package snr.keikopos.feature.transaksi.returjual

import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import java.util.UUID

internal suspend fun saveTransactionBody(
    viewModel: ReturJualViewModel,
    header: ReturJualHeadModel,
    details: List<ReturJualModel>,
    now: String,
    trxId: String
) {
    try {
        viewModel.returJualRepository.saveTransaction(header, details)

        // Buat BG RECORD jika metode bayar = bg dan data BG disediakan
        val bgNoBG = header.noBG
        // Holds the BG write failure message so the final toast can become a warning instead of
        // failing the whole save.
        var bgError: String? = null
        // Example: metodeBayar "bg" with noBG null skips the BG record entirely, and the toast
        // reports plain success.
        if (header.metodeBayar == "bg" && bgNoBG != null) {
            try {
                val bgDao = DatabaseHelper.database.bilyetGiroDao()
                bgDao.upsert(
                    BilyetGiroEntity(
                        id = UUID.randomUUID().toString(),
                        nomorBG = bgNoBG,
                        tanggalTerima = header.tglBG ?: now,
                        tanggalCair = header.jatuhTempoBG ?: now,
                        nominal = viewModel.state.totalBayar,
                        namaBank = header.bankBG ?: "",
                        status = "BEREDAR",
                        jenis = "KELUAR",
                        referensiModul = "RETUR_JUAL",
                        referensiId = trxId,
                        userId = viewModel.sessionManager.userId,
                        createdAt = System.currentTimeMillis(),
                        isSynced = 0
                    )
                )
            } catch (bgErr: Exception) {
                // A failed BG write keeps the retur saved, but the user is told the BG record is missing.
                println("Error creating BilyetGiro: ${bgErr.message}")
                // Falls back to toString() when the exception has no message, so the toast still
                // shows something.
                bgError = bgErr.message ?: bgErr.toString()
            }
        }

        // Background work on the saved detail lines
        viewModel.scope.launch {
            details.forEach { println("Retur item: $it") }
        }

        // Open cash drawer, then reload data in background
        try {
            // A null tunai is passed as 0.0. Drawer errors are swallowed so they cannot turn an
            // already saved retur into an error toast.
            PeripheralManager.openCashDrawerIfConfigured(header.tunai ?: 0.0, viewModel.sessionManager)
        } catch (e: Exception) {}

        // The reload runs in its own coroutine, so the toast and view switch below do not wait for
        // it.
        viewModel.scope.launch {
            viewModel.loadBarangs("")
            viewModel.loadHistory()
            viewModel.invoiceSrv.clearCache()
        }

        viewModel.state = if (bgError != null) {
            viewModel.state.copy(toastMessage = "Retur disimpan, tetapi data BG gagal dibuat: $bgError", toastLevel = ToastLevel.Warning)
        } else {
            viewModel.state.copy(toastMessage = "Retur berhasil disimpan", toastLevel = ToastLevel.Success)
        }
        // The view is switched only after a successful save. If an exception is thrown, the view
        // stays as it was.
        viewModel.toggleView()
    } catch (e: Exception) {
        viewModel.state = viewModel.state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
    } finally {
        viewModel.state = viewModel.state.copy(isLoading = false)
    }
}
