package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper

/**
 * Builds the map from id to nama.
 */
suspend fun loadRekananMap(rekananMap: MutableState<Map<String, String>>) {
    try {
        val dao = DatabaseHelper.database.rekananDao()
        val rekananList = dao.selectAllList()
        // If two entries share an id, the later one wins.
        rekananMap.value = rekananList.associate { it.id to it.nama }
    } catch (e: Exception) {
        // Load failures are ignored; the map keeps its previous value.
    }
}
