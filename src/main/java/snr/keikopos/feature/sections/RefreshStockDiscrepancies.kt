/*
 * Writes manually entered variant stock values, rebuilds the item's stock from its variants, then
 * reloads the discrepancy list and closes both dialogs. The state holders are read for the entered
 * values and written with the results.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import kotlin.time.Clock
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.StockVarianDiscrepancy
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.entities.BarangVarianEntity

internal suspend fun refreshStockDiscrepancies(
    item: StockVarianDiscrepancy,
    manualDistVarianList: MutableState<List<BarangVarianEntity>>,
    manualValues: MutableState<Map<String, String>>,
    stockDiscrepancyItems: MutableState<List<StockVarianDiscrepancy>>,
    showManualDistDialog: MutableState<Boolean>,
    showDiscrepancyDialog: MutableState<Boolean>,
    selectedDiscrepancy: MutableState<StockVarianDiscrepancy?>
) {
    try {
        // Save user-modified variant stok values to DB before syncing
        val varianDao = DatabaseHelper.database.barangVarianDao()
        val now = Clock.System.now().toEpochMilliseconds()
        manualDistVarianList.value.forEach { v ->
            val newStok = manualValues.value[v.id]?.toDoubleOrNull() ?: 0.0
            if (newStok != v.stok) {
                varianDao.updateStok(v.id, newStok, now)
            }
        }

        // Sync barang stock from its variants
        syncStockFromVariants(item.kode, DatabaseHelper.database.stockDao())

        // A failed reload yields an empty list instead of aborting, so the dialogs still close.
        stockDiscrepancyItems.value = try {
            DatabaseHelper.database.stockDao().selectStockVarianDiscrepancy()
        } catch (e: Exception) { emptyList() }
        showManualDistDialog.value = false
        showDiscrepancyDialog.value = false
        selectedDiscrepancy.value = null
    } catch (_: Exception) { }
}
