/*
 * Fixes one item's stock discrepancy by rebuilding its stock from its variants. It then reloads
 * the discrepancy list and closes the dialog.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState

import snr.keikopos.db.dao.StockVarianDiscrepancy

internal suspend fun syncDiscrepancy(
    item: StockVarianDiscrepancy,
    stockDiscrepancyItems: MutableState<List<StockVarianDiscrepancy>>,
    showDiscrepancyDialog: MutableState<Boolean>,
    selectedDiscrepancy: MutableState<StockVarianDiscrepancy?>
) {
    val kode = item.kode
    val stockDao = snr.keikopos.db.DatabaseHelper.database.stockDao()
    // Failures here are not caught, so the list, dialog and selection stay as they were.
    snr.keikopos.db.dao.syncStockFromVariants(kode, stockDao)
    // Refresh discrepancy list
    stockDiscrepancyItems.value = try {
        snr.keikopos.db.DatabaseHelper.database.stockDao().selectStockVarianDiscrepancy()
    } catch (_: Exception) { emptyList() }
    showDiscrepancyDialog.value = false
    selectedDiscrepancy.value = null
}
