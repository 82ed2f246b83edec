/*
 * Records one material use against the production order held in editMaterialItem, then marks
 * related units as WIP, syncs batch stock, appends the record to the on-screen list and clears the
 * entry form. The database upsert comes first. Each later side effect runs in its own try block
 * that discards exceptions, so a failed status update or stock sync still lets the UI update and
 * success toast proceed. editMaterialItem must hold a value, or the `!!` accesses throw before
 * anything is saved.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import java.util.UUID
import kotlin.time.Clock
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.feature.transaksi.batch.BatchStockSync
import snr.keikopos.global.ToastLevel
import snr.keikopos.util.DateTimeUtils

// Adds a single material to the SPK list.
internal suspend fun addSpkMaterial(
    qty: Double,
    snackbarHostState: SnackbarHostState,
    focusQty: FocusRequester,
    addMatNoBatch: MutableState<String>,
    editMaterialItem: MutableState<ProductionOrderEntity?>,
    addMatKode: MutableState<String>,
    addMatVarianId: MutableState<String?>,
    addMatSelectedUnit: MutableState<BarangUnitEntity?>,
    materialItems: MutableState<List<ProductionMaterialUseEntity>>,
    addMatQty: MutableState<String>,
    addMatVarianLabel: MutableState<String>,
    addMatNamaBarang: MutableState<String>,
    addMatSatuanBarang: MutableState<String>,
    toastLevel: MutableState<snr.keikopos.global.ToastLevel>
) {
    // A blank or whitespace-only batch field is stored as null rather than an empty string.
    val noBatch = addMatNoBatch.value.takeIf { it.isNotBlank() }

    // Kode Lokasi dari SPK aktif (tidak dari manual field)
    val kodeLokasi = editMaterialItem.value!!.lokasi

    // urut is the current list size, so with two items already listed the new row gets position 2.
    val entity = ProductionMaterialUseEntity(
        id = UUID.randomUUID().toString(),
        noSpk = editMaterialItem.value!!.noSpk,
        barangKode = addMatKode.value,
        qty = qty,
        kodeLokasi = kodeLokasi,
        tanggal = DateTimeUtils.currentDateTimeString.take(10),
        urut = materialItems.value.size,
        barangVarianId = addMatVarianId.value,
        timestamps = Clock.System.now().toEpochMilliseconds(),
        batchNo = noBatch,
        barangUnitId = addMatSelectedUnit.value?.id
    )

    DatabaseHelper.database.productionMaterialUseDao().upsert(entity)

    // Mark the unit matching the variant's barcode as WIP for variant-based adds
    try {
        // This runs only for variant-based adds: it looks up the variant's barcode, then the unit
        // with that barcode, and skips quietly if either lookup returns null.
        if (addMatVarianId.value != null) {
            val varianDao = DatabaseHelper.database.barangVarianDao()
            val unitDao = DatabaseHelper.database.barangUnitDao()
            val vr = varianDao.selectById(addMatVarianId.value!!)
            val barcode = vr?.barcode
            if (barcode != null) {
                val unit = unitDao.selectByBarcode(barcode)
                if (unit != null) unitDao.updateStatus(unit.id, "WIP")
            }
        }
    } catch (e: Exception) {}

    // If we added a specific unit instance, mark that unit WIP using selected unit id
    try {
        // This check is independent of the variant branch, so both can run for one add.
        val uid = addMatSelectedUnit.value?.id
        if (uid != null) {
            val unitDao = DatabaseHelper.database.barangUnitDao()
            unitDao.updateStatus(uid, "WIP")
        }
    } catch (e: Exception) {}

    // Sync Fact Stock
    try {
        // A null location from the order falls back to "TK" for the stock sync only. The saved
        // entity keeps null.
        BatchStockSync.onSPK(
            barangKode = addMatKode.value,
            batchNo = noBatch,
            kodeLokasi = entity.kodeLokasi ?: "TK",
            qty = qty
        )
    } catch (e: Exception) {}

    // Update UI
    materialItems.value = materialItems.value + entity
    // The form fields are reset only after the new entity has been appended to the list.
    addMatKode.value = ""
    addMatQty.value = ""
    addMatNoBatch.value = ""
    addMatVarianId.value = null
    addMatVarianLabel.value = ""
    addMatSelectedUnit.value = null
    addMatNamaBarang.value = ""
    addMatSatuanBarang.value = ""
    toastLevel.value = ToastLevel.Success
    // showSnackbar suspends until the snackbar is dismissed, so focus moves to the quantity field
    // afterwards.
    snackbarHostState.showSnackbar("Bahan ditambahkan")
    focusQty.requestFocus()
}
