/*
 * Saves the biaya form in a fixed order: it checks the session and required fields, persists the
 * model, mirrors it into the CoA repository as a debit account, and then resets the form and
 * refreshes the screen. The MutableState fields belong to the calling UI, and this class only
 * writes them. A failed CoA sync is only printed, so the save still reports success. Any other
 * exception ends in a Danger snackbar.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BiayaModel
import snr.keikopos.shared.repository.BiayaRepository
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * Aksi simpan BiayaModel + sync ke CoA + refresh state + focus + follow-up.
 */
internal class BiayaSaveAction(
    private val sessionManager: SessionManager,
    private val snackbarHostState: SnackbarHostState,
    private val biayaRepo: BiayaRepository,
    private val repositorySwitcher: RepositorySwitcher,
    private val scope: CoroutineScope,
    private val loadData: suspend () -> Unit,
    private val focusKode: FocusRequester,
    private val toastLevel: MutableState<ToastLevel>,
    private val biayaItem: MutableState<BiayaModel>,
    private val isEdit: MutableState<Boolean>,
    private val selectedHeader: MutableState<AkunHeaderEntity?>,
    private val allAkun: MutableState<List<AkunEntity>>,
    private val kodeSuffix: MutableState<String>
) {
    /**
     * Suspends while a validation or error snackbar is shown, because showSnackbar waits until it
     * is dismissed.
     */
    suspend operator fun invoke() {
        try {
            val currentUserId = sessionManager.getUserId()
            if (currentUserId.isNullOrEmpty()) {
                toastLevel.value = ToastLevel.Warning
                snackbarHostState.showSnackbar("Sesi tidak valid")
                return
            }

            // Each failed check sets the Warning level before showing its message and returns
            // without saving.
            if (biayaItem.value.kode.isBlank()) { toastLevel.value = ToastLevel.Warning; snackbarHostState.showSnackbar("Kode tidak boleh kosong"); return }
            if (biayaItem.value.nama.isNullOrBlank()) { toastLevel.value = ToastLevel.Warning; snackbarHostState.showSnackbar("Nama tidak boleh kosong"); return }

            // When editing, the model keeps its own id. A new entry gets a fresh random UUID
            // string.
            val finalId = if (isEdit.value) biayaItem.value.id else UUID.randomUUID().toString()

            val finalItem = biayaItem.value.copy(
                id = finalId
            )

            biayaRepo.saveBiaya(finalItem)

            // --- SINKRONISASI KE CoA (Agar muncul di AkunScreen) ---
            try {
                val coaRepo = repositorySwitcher.getCoARepository()
                // Without a selected header, headerId is 0. The nama fallback to kode cannot apply
                // here, since a null nama was rejected above.
                val akunSync = AkunEntity(
                    kode = finalItem.kode,
                    headerId = selectedHeader.value?.id ?: 0,
                    nama = finalItem.nama ?: finalItem.kode,
                    tipeSaldo = "Debet", // Biaya secara akuntansi selalu Debet
                    userId = 0,
                    isActive = 1
                )
                coaRepo.saveAkun(akunSync)
            } catch (e: Exception) {
                // The error is swallowed on purpose, so the flow goes on to the success path.
                println("Error saving to CoA: ${e.message}")
                // Lanjutkan saja agar user tidak terhambat jika sync gagal
            }
            // -------------------------------------------------------

            toastLevel.value = ToastLevel.Success
            // The snackbar is launched rather than awaited, so resetting the form does not wait
            // for it to be dismissed.
            scope.launch {
                showSaveSuccessSnackbar(snackbarHostState, isEdit)
            }

            // --- RESET FORM ---
            isEdit.value = false
            // Clears the form to an empty model with blank kode and nama.
            biayaItem.value = BiayaModel("", "")

            // Runs before the suffix is recomputed, so computeNextSuffix sees the state left after
            // the refresh.
            loadData() // Refresh Data

            // Hitung ulang suffix kode untuk header yang dipilih
            selectedHeader.value?.let { header ->
                kodeSuffix.value = computeNextSuffix(allAkun, header.id)
            }

            // --- HYBRID HARDWARE KEYBOARD FOCUS ---
            // Only request focus if hardware keyboard is available
            // Otherwise, let user click field manually to open virtual keyboard
            if (AppState.isHardwareKeyboardAvailable()) {
                focusKode.requestFocus()
            }

            // --- FOLLOW-UP SETELAH SIMPAN ---
            scope.launch {
                // The follow-up runs in its own coroutine and is not awaited, so invoke returns
                // first.
                runSaveFollowUp()
            }

        } catch (e: Exception) {
            // Catches failures from the save, the data reload and the focus request.
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        }
    }
}
