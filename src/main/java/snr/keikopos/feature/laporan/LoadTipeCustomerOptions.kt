/*
 * Loads the active customer types from the database into a Compose state for the report's options.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper

internal suspend fun loadTipeCustomerOptions(
    tipeCustomerOptions: MutableState<List<Pair<String, String>>>
) {
    try {
        val db = DatabaseHelper.database
        val dao = db.customerTypeDao()
        val types = dao.selectAllActive()
        // Each type's name is both the key and the label, so duplicate names give duplicate
        // entries.
        tipeCustomerOptions.value = types.map { it.nama to it.nama }
    } catch (e: Exception) {
        // Fall back to the default customer type when loading fails
        tipeCustomerOptions.value = listOf("Standard" to "Standard")
    }
}
