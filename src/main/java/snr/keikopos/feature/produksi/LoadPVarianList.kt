/*
 * Loads the variants of the item whose code is held in pk into pVarianList. The list stays
 * unchanged when the code is blank or the query throws.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity

private suspend fun loadPVarianList(
    pk: MutableState<String>,
    pVarianList: MutableState<List<BarangVarianEntity>>,
) {
    if (pk.value.isBlank()) return
    try {
        pVarianList.value = DatabaseHelper.database.barangVarianDao().selectByBarang(pk.value)
    } catch (e: Exception) {
        /* ignore */
    }
}
