/*
 * Fetches the variants stored for one item code directly from the shared database's variant DAO.
 */
package snr.keikopos.feature.produksi

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity

private suspend fun loadBarangVarian(targetKode: String): List<BarangVarianEntity> {
    val db = DatabaseHelper.database
    return db.barangVarianDao().selectByBarang(targetKode)
}
