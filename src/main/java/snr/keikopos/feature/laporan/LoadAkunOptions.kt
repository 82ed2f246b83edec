/*
 * Loads every account from the database into a Compose state as code-to-name pairs for the
 * report's account options.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper

internal suspend fun loadAkunOptions(
    akunOptions: MutableState<List<Pair<String, String>>>
) {
    val db = DatabaseHelper.database
    val dao = db.akunDao()
    val akunList = dao.selectAllList()
    akunOptions.value = akunList.map { it.kodeAkun to it.nama }
}
