/*
 * Cancels one production order by saving a copy of the selected item with status CANCELLED. It
 * then closes the dialog, clears the selection and reloads the list. Success or failure is
 * reported through the snackbar with a matching toast level, and a null selection also lands in
 * the error branch.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository

internal suspend fun cancelSpk(
    spkRepo: ProductionOrderRepository,
    loadData: suspend () -> Unit,
    snackbarHostState: SnackbarHostState,
    labels: ProductionLabels,
    cancelItem: MutableState<ProductionOrderEntity?>,
    showCancelDialog: MutableState<Boolean>,
    toastLevel: MutableState<ToastLevel>,
) {
    try {
        val cancelled = cancelItem.value!!.copy(status = "CANCELLED")
        spkRepo.save(cancelled)
        // The dialog and selection are cleared only after the save succeeds, so a failed save
        // leaves them in place for another try.
        showCancelDialog.value = false
        cancelItem.value = null
        loadData()
        toastLevel.value = ToastLevel.Success
        snackbarHostState.showSnackbar("${labels.spk} dibatalkan")
    } catch (e: Exception) {
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Error: ${e.message}")
    }
}
