/*
 * Loads the variants of an item and seeds an editable text value for each one, keyed by variant
 * id. The dialog opens only when at least one variant exists.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState

import snr.keikopos.db.dao.StockVarianDiscrepancy
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.formatInputNumber

internal suspend fun loadManualDistribution(
    item: StockVarianDiscrepancy,
    manualDistVarianList: MutableState<List<BarangVarianEntity>>,
    manualDistValues: MutableState<Map<String, String>>,
    showManualDistDialog: MutableState<Boolean>
) {
    val kode = item.kode
    val varianList = try {
        snr.keikopos.db.DatabaseHelper.database.barangVarianDao().selectByBarang(kode)
    } catch (_: Exception) { emptyList() }
    if (varianList.isNotEmpty()) {
        manualDistVarianList.value = varianList
        // Each variant id maps to its formatted stok. If two variants shared an id, associate
        // would keep the last one.
        manualDistValues.value = varianList.associate { it.id to formatInputNumber(it.stok) }
        showManualDistDialog.value = true
    }
}
