package snr.keikopos.feature.transaksi.returbeli

import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel

/**
 * Saves a Retur Beli transaction, records a BilyetGiro when paid by BG and
 * triggers the follow-up work (details, cash drawer, immediate sync).
 */
internal suspend fun ReturBeliViewModel.saveTransactionBody(
    header: ReturBeliHeadModel,
    details: List<ReturBeliModel>,
    now: String,
    trxId: String,
) {
    try {
        returBeliRepository.saveTransaction(header, details)

        // Create BilyetGiro entity if payment method is BG
        val bgNoBG = header.noBG
        var bgError: String? = null
        // The BilyetGiro record is written only after the header and details save succeeds, and
        // only for "bg" with a non-null noBG. A blank noBG still passes this check.
        if (header.metodeBayar == "bg" && bgNoBG != null) {
            try {
                val db = snr.keikopos.db.DatabaseHelper.database
                val bgDao = db.bilyetGiroDao()
                val bgId = java.util.UUID.randomUUID().toString()
                val bgEntity = snr.keikopos.db.entities.BilyetGiroEntity(
                    id = bgId,
                    nomorBG = bgNoBG,
                    tanggalTerima = header.tglBG ?: now,
                    tanggalCair = header.jatuhTempoBG ?: now,
                    nominal = state.totalBayar,
                    namaBank = header.bankBG ?: "",
                    status = "BEREDAR",
                    jenis = "MASUK",
                    referensiModul = "RETUR_BELI",
                    referensiId = trxId,
                    userId = sessionManager.userId,
                    createdAt = System.currentTimeMillis(),
                    isSynced = 0,
                    isDeleted = 0,
                    serverId = null,
                    syncedAt = null,
                )
                bgDao.upsert(bgEntity)
            } catch (e: Exception) {
                // A BG failure keeps the transaction saved, but the user is told the BG record is missing.
                println("Error creating BilyetGiro: ${e.message}")
                bgError = e.message ?: e.toString()
            }
        }

        // Save Retur Beli details
        scope.launch {
            // Details are saved in a separate coroutine that this function does not await, so the
            // success toast and toggleView can run before they are stored; a failure replaces the toast.
            try {
                saveTransactionDetails(details)
            } catch (e: Exception) {
                state = state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
            }
        }

        // Open cash drawer if tunai
        try {
            // A null tunai is passed as 0.0. Drawer errors never undo the saved transaction.
            snr.keikopos.hardware.PeripheralManager.openCashDrawerIfConfigured(
                header.tunai ?: 0.0,
                sessionManager
            )
        } catch (e: Exception) {
            // Ignore drawer errors
        }

        // Trigger immediate background sync for instant upload
        scope.launch {
            try {
                // The upload runs concurrently and can start before the launched detail save
                // finishes.
                returBeliRepository.uploadUnsynced()
            } catch (e: Exception) {
                println("Immediate sync failed: ${e.message}")
            }
        }

        state = state.copy(
            toastMessage = if (bgError != null) "Retur Beli disimpan, tetapi data BG gagal dibuat: $bgError" else "Retur Beli berhasil disimpan",
            toastLevel = if (bgError != null) ToastLevel.Warning else ToastLevel.Success,
        )

        toggleView()
    } catch (e: Exception) {
        state = state.copy(
            toastMessage = "Error: ${e.message}",
            toastLevel = ToastLevel.Danger,
        )
    } finally {
        // isLoading is cleared on both the success and the error path.
        state = state.copy(isLoading = false)
    }
}
