/*
 * Saves one EDC entry from a form whose state the caller passes in as MutableStates, read and
 * written through the get/set helpers. The session, suffix and bank checks each show a warning and
 * return before isProcessing is set. After that the EDC is saved and a matching chart-of-accounts
 * account is written on a best-effort basis. Then the form is reset: edit mode and item are
 * cleared, data is reloaded through loadData, the next suffix is derived from allAkun and the
 * account number is prefilled. Any exception from the EDC save or the reset shows a Danger
 * snackbar.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.EDCModel
import snr.keikopos.shared.repository.EDCRepository
import snr.keikopos.shared.repository.RepositorySwitcher

internal suspend fun saveEdc(
    sessionManager: SessionManager,
    snackbarHostState: SnackbarHostState,
    edcRepo: EDCRepository,
    repositorySwitcher: RepositorySwitcher,
    scope: CoroutineScope,
    loadData: suspend () -> Unit,
    focusNoAccount: FocusRequester,
    toastLevel: MutableState<ToastLevel>,
    edcSuffix: MutableState<String>,
    edcItem: MutableState<EDCModel>,
    isProcessing: MutableState<Boolean>,
    isEdit: MutableState<Boolean>,
    allAkun: MutableState<List<AkunEntity>>
) {
    try {
        val currentUserId = sessionManager.getUserId()
        // Null and empty user ids are both rejected before anything is written.
        if (currentUserId.isNullOrEmpty()) {
            setToastLevel(toastLevel, ToastLevel.Warning)
            snackbarHostState.showSnackbar("Sesi tidak valid")
            return
        }

        // The suffix is checked with isBlank, so whitespace alone fails. The warnings await
        // showSnackbar, so the function returns only once the message is dismissed.
        if (getEdcSuffix(edcSuffix).isBlank()) {
            setToastLevel(toastLevel, ToastLevel.Warning)
            snackbarHostState.showSnackbar("Suffix tidak boleh kosong")
            return
        }
        if (getEdcItem(edcItem).bank.isNullOrBlank()) {
            setToastLevel(toastLevel, ToastLevel.Warning)
            snackbarHostState.showSnackbar("Nama Bank tidak boleh kosong")
            return
        }

        // Set only after validation passes; the finally block clears it on every exit from here
        // on, including errors.
        setIsProcessing(isProcessing, true)

        // Editing keeps the existing id so the save overwrites that record; a new entry gets a
        // fresh random UUID.
        val finalItem =
            getEdcItem(edcItem).copy(id = if (getIsEdit(isEdit)) getEdcItem(edcItem).id else UUID.randomUUID().toString())
        // If saveEDC throws, control goes to the outer catch: no CoA entry is written, no reset
        // happens, and the form keeps what was typed.
        edcRepo.saveEDC(finalItem)

        // The chart-of-accounts entry is written only after the EDC itself has been saved, so a
        // CoA failure leaves the EDC record in place.
        try {
            // The account code is the EDC's noAccount and the name is the bank, which the check
            // above guarantees is not blank.
            val coARepo = repositorySwitcher.getCoARepository()

            // Map to AkunEntity
            val akunEntity = AkunEntity(
                kode = finalItem.noAccount,
                headerId = EDC_HEADER.id,
                nama = finalItem.bank ?: finalItem.noAccount,
                tipeSaldo = "Debet"
            )
            coARepo.saveAkun(akunEntity)
        } catch (e: Exception) {
            // A failed CoA entry does not abort the EDC save
            println("Error saving to CoA: ${e.message}")
        }

        setToastLevel(toastLevel, ToastLevel.Success)
        // The success snackbar is launched rather than awaited, because showSnackbar suspends
        // until dismissed and would hold back the reset below.
        scope.launch {
            snackbarHostState.showSnackbar(if (getIsEdit(isEdit)) "Berhasil Memperbarui Data EDC" else "Berhasil Menyimpan Data EDC")
        }

        // --- RESET STATE ---
        setIsEdit(isEdit, false)
        setEdcItem(edcItem, EDCModel("", ""))
        // The suffix is computed after the reload, so computeNextSuffix sees allAkun including the
        // account just saved.
        loadData() // Load first

        // Calculate next suffix
        setEdcSuffix(edcSuffix, computeNextSuffix(allAkun))

        // The next account number is the prefix 111102 followed by the new suffix, matching the
        // headerId used for the CoA entry.
        setEdcItem(edcItem, getEdcItem(edcItem).copy(noAccount = EDC_PREFIX + getEdcSuffix(edcSuffix)))
        if (AppState.isHardwareKeyboardAvailable()) {
            focusNoAccount.requestFocus()
        }
        // The follow-up is launched, not awaited, so finally clears isProcessing while an upload
        // may still be running.
        scope.launch { resetSaveFocus() }

    } catch (e: Exception) {
        setToastLevel(toastLevel, ToastLevel.Danger)
        // catch runs before finally, and showSnackbar suspends until dismissed, so isProcessing
        // stays true until this error message goes away.
        snackbarHostState.showSnackbar("Error Save: ${e.message}")
    } finally {
        setIsProcessing(isProcessing, false)
    }
}
