/*
 * Soft-deletes each BOM item in the shared list by saving a copy flagged isDeleted = 1, then
 * empties the list and reports success, or the exception message, through the toast level and a
 * snackbar.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.BillOfMaterialsRepository

suspend fun deleteAllBomItems(
    snackbarHostState: SnackbarHostState,
    bomItems: MutableState<List<BillOfMaterialsEntity>>,
    bomRepo: BillOfMaterialsRepository,
    toastLevel: MutableState<ToastLevel>
) {
    try {
        // If a save throws, items saved before it stay deleted and the list is left unchanged.
        bomItems.value.forEach { item ->
            bomRepo.save(item.copy(isDeleted = 1))
        }
        bomItems.value = emptyList()
        toastLevel.value = ToastLevel.Success
        snackbarHostState.showSnackbar("BOM dihapus")
    } catch (e: Exception) {
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Error: ${e.message}")
    }
}
