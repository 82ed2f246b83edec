/*
 * Soft-deletes the BOM item held in showDeleteBomItem, reloads the BOM for the selected product's
 * kode through loadBOM, then shows a success snackbar; a failure in the save or reload shows the
 * error instead.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.shared.repository.BillOfMaterialsRepository

suspend fun deleteSelectedBom(
    snackbarHostState: SnackbarHostState,
    bomRepo: BillOfMaterialsRepository,
    showDeleteBomItem: MutableState<BillOfMaterialsEntity?>,
    selectedProduk: MutableState<BarangModel?>,
    loadBOM: suspend (String) -> Unit,
    toastLevel: MutableState<ToastLevel>
) {
    try {
        // Both states must be non-null, since a null here throws and is reported as an error.
        bomRepo.save(showDeleteBomItem.value!!.copy(isDeleted = 1))

        // Refresh BOM items
        loadBOM(selectedProduk.value!!.kode)
    } catch (e: Exception) {
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Error: ${e.message}")
        // Returning skips the success message, so each call shows one snackbar.
        return
    }

    try {
        toastLevel.value = ToastLevel.Success
        snackbarHostState.showSnackbar("Bahan dihapus")
    } catch (e: Exception) {
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Error: ${e.message}")
    }
}
