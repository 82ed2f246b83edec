/*
 * Saves a production order (SPK) from the form's state: it checks the planned products, builds a
 * new order or updates the one being edited, and stores it through the repository. It then
 * replaces that order's plan rows and overhead rows and resets the form. Finally it reloads the
 * list and returns focus to the product code field. It reads and writes the Compose MutableState
 * holders passed in, so the caller's screen sees the cleared fields right away.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.db.entities.ProductionPlanEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository
import snr.keikopos.util.DateTimeUtils

internal suspend fun saveSpk(
    snackbarHostState: SnackbarHostState,
    generateNoSpk: suspend () -> String,
    sessionManager: SessionManager,
    spkRepo: ProductionOrderRepository,
    overheadDao: ProductionOverheadCostDao,
    scope: CoroutineScope,
    loadData: suspend () -> Unit,
    focusKodeProduk: FocusRequester,
    plannedProducts: MutableState<List<PlannedProduct>>,
    toastLevel: MutableState<ToastLevel>,
    overheadItems: MutableState<List<OverheadItem>>,
    editItem: MutableState<ProductionOrderEntity?>,
    keterangan: MutableState<String>,
    tipeProduksi: MutableState<String>,
    selectedRekananId: MutableState<String>,
    tglKirim: MutableState<String>,
    tglTerima: MutableState<String>,
    kodeProduksi: MutableState<String>,
    selectedLokasi: MutableState<String>,
    labels: ProductionLabels,
    showForm: MutableState<Boolean>,
    kodeProduk: MutableState<String>,
    qtyRencana: MutableState<String>,
    selectedRekananNama: MutableState<String>
) {
    // Any exception from these steps ends up in the catch below as a Danger snackbar with the
    // exception message, and writes already done are not undone by that handler.
    try {
        val validPlans = plannedProducts.value.filter { it.kode.isNotBlank() && (it.qty.toDoubleOrNull() ?: 0.0) > 0 }
        if (validPlans.isEmpty()) {
            toastLevel.value = ToastLevel.Warning; snackbarHostState.showSnackbar("Tambahkan minimal 1 produk rencana"); return
        }
        // For plans of 2 and 3.5, the order's qtyRencana becomes 5.5, while its kode comes from
        // the first valid plan only.
        val totalQtyAll = validPlans.sumOf { it.qty.toDoubleOrNull() ?: 0.0 }
        val first = validPlans.first()
        val now = DateTimeUtils.getCurrentDateTimeString()
        val generatedNoSpk = generateNoSpk()
        val totalOverhead = overheadItems.value.sumOf { it.biaya.toDoubleOrNull() ?: 0.0 }
        // When editing, copy keeps the existing id, noSpk, tanggal, status and quantities produced,
        // while biayaOverhead takes the new overhead total. The newly generated number is used only
        // for a new SPK.
        val spk = editItem.value?.copy(
            kode = first.kode,
            qtyRencana = totalQtyAll,
            biayaOverhead = totalOverhead,
            keterangan = keterangan.value.takeIf { it.isNotBlank() },
            tipeProduksi = tipeProduksi.value,
            rekananId = selectedRekananId.value.takeIf { it.isNotBlank() },
            tglKirim = tglKirim.value.takeIf { it.isNotBlank() },
            tglTerima = tglTerima.value.takeIf { it.isNotBlank() },
            kodeProduksi = kodeProduksi.value.takeIf { it.isNotBlank() }
        ) ?: ProductionOrderEntity(
            id = UUID.randomUUID().toString(),
            noSpk = generatedNoSpk, tanggal = now.take(10), kode = first.kode,
            qtyRencana = totalQtyAll, qtyProduksi = 0.0, qtyHasil = 0.0, status = "OPEN",
            createdBy = sessionManager.getUserId(), lokasi = selectedLokasi.value.ifBlank { sessionManager.getLokasi() },
            keterangan = keterangan.value.takeIf { it.isNotBlank() },
            tglMulai = null, tglSelesai = null, createdAt = 0L,
            biayaOverhead = totalOverhead,
            tipeProduksi = tipeProduksi.value,
            rekananId = selectedRekananId.value.takeIf { it.isNotBlank() },
            tglKirim = tglKirim.value.takeIf { it.isNotBlank() },
            tglTerima = tglTerima.value.takeIf { it.isNotBlank() },
            kodeProduksi = kodeProduksi.value.takeIf { it.isNotBlank() }
        )
        spkRepo.save(spk)
        val plannedDao = DatabaseHelper.database.productionPlanDao()
        // Deleting by noSpk and inserting again replaces the plan set, so products removed from
        // the form disappear, and each save gives the rows fresh ids.
        plannedDao.deleteByNoSpk(spk.noSpk)
        validPlans.forEach {
            plannedDao.upsert(ProductionPlanEntity(
                id = UUID.randomUUID().toString(), noSpk = spk.noSpk,
                kode = it.kode, qtyRencana = it.qty.toDoubleOrNull() ?: 0.0,
                varianId = it.varianId, kodeBom = it.kodeBom.takeIf { b -> b.isNotBlank() }
            ))
        }
        overheadDao.deleteByNoSpk(spk.noSpk)
        overheadItems.value.filter { it.nama.isNotBlank() && it.biaya.toDoubleOrNull() != null }.forEach {
            overheadDao.upsert(ProductionOverheadCostEntity(
                id = UUID.randomUUID().toString(), noSpk = spk.noSpk,
                namaBiaya = it.nama, jumlah = it.biaya.toDouble(),
                kodeAkunBayar = it.kodeAkunBayar, createdAt = System.currentTimeMillis(), 0, 0
            ))
        }
        toastLevel.value = ToastLevel.Success
        // showSnackbar suspends until the message is dismissed, so it runs in its own coroutine
        // and the reset below is not held up.
        scope.launch {
            showSaveSpkSnackbar(
                snackbarHostState = snackbarHostState,
                labels = labels,
                noSpk = generatedNoSpk,
                editItem = mutableStateOf(editItem.value)
            )
        }
        // These lines put the form back to a blank new order, with production type back to
        // IN_HOUSE and no partner selected.
        showForm.value = false; editItem.value = null
        kodeProduk.value = ""; qtyRencana.value = ""; keterangan.value = ""
        overheadItems.value = emptyList(); tipeProduksi.value = "IN_HOUSE"
        selectedRekananId.value = ""; selectedRekananNama.value = ""
        tglKirim.value = ""; tglTerima.value = ""; kodeProduksi.value = ""
        loadData()
        // Focus is requested directly only when a hardware keyboard is present, and
        // restoreFocusAfterSave then runs in a separate coroutine after loadData has refreshed the
        // list.
        if (AppState.isHardwareKeyboardAvailable) focusKodeProduk.requestFocus()
        scope.launch {
            restoreFocusAfterSave()
        }
    } catch (e: Exception) { toastLevel.value = ToastLevel.Danger; snackbarHostState.showSnackbar("Error: ${e.message}") }
}
