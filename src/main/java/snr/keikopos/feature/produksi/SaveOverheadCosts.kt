/*
 * Replaces one production order's overhead cost rows with the edited list and stores their total
 * on the order. It then closes the editor, reloads data and reports the result in a snackbar.
 * editOverheadItem must hold the order when this runs, and any exception ends in a Danger toast
 * showing its message.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.UUID
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository

suspend fun saveOverheadCosts(
    overheadDao: ProductionOverheadCostDao,
    spkRepo: ProductionOrderRepository,
    loadData: suspend () -> Unit,
    snackbarHostState: SnackbarHostState,
    overheadItems: MutableState<List<OverheadItem>>,
    editOverheadItem: MutableState<ProductionOrderEntity?>,
    showAddOverhead: MutableState<Boolean>,
    toastLevel: MutableState<ToastLevel>
) {
    try {
        // Amounts that do not parse count as 0, and rows with blank names are still summed:
        // "1000", "abc" and "500" give 1500.
        val totalOverhead = overheadItems.value.sumOf { item ->
            item.biaya.toDoubleOrNull() ?: 0.0
        }
        // Replace the stored overhead costs of this SPK with the valid entries.
        overheadDao.deleteByNoSpk(editOverheadItem.value!!.noSpk)
        // Only rows with a name and a numeric amount are stored, each under a new random id.
        overheadItems.value.filter { it.nama.isNotBlank() && it.biaya.toDoubleOrNull() != null }.forEach { item ->
            overheadDao.upsert(ProductionOverheadCostEntity(
                id = UUID.randomUUID().toString(),
                noSpk = editOverheadItem.value!!.noSpk,
                namaBiaya = item.nama,
                jumlah = item.biaya.toDouble(),
                kodeAkunBayar = item.kodeAkunBayar,
                createdAt = System.currentTimeMillis(),
                0,
                0
            ))
        }
        spkRepo.save(editOverheadItem.value!!.copy(biayaOverhead = totalOverhead))
        // The success toast comes after loadData, so it appears only once the reload has returned.
        showAddOverhead.value = false; editOverheadItem.value = null; loadData()
        toastLevel.value = ToastLevel.Success; snackbarHostState.showSnackbar("Biaya overhead disimpan")
    } catch (e: Exception) { toastLevel.value = ToastLevel.Danger; snackbarHostState.showSnackbar("Error: ${e.message}") }
}
