/*
 * Builds a new partner record from four form fields and upserts it under a fresh random id. It
 * then reloads the whole partner list, closes the add form and empties its fields. On any
 * exception the error is printed and the form keeps its input.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

import java.util.UUID

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.RekananEntity

internal suspend fun saveNewRekanan(
    newRekananNama: MutableState<String>,
    newRekananJenisProses: MutableState<String>,
    newRekananAlamat: MutableState<String>,
    newRekananTelepon: MutableState<String>,
    rekananList: MutableState<List<RekananEntity>>,
    showAddRekanan: MutableState<Boolean>,
) {
    try {
        val rekanan = RekananEntity(
            id = UUID.randomUUID().toString(),
            nama = newRekananNama.value.trim(),
            alamat = newRekananAlamat.value.trim().ifBlank { null },
            telepon = newRekananTelepon.value.trim().ifBlank { null },
            jenisProses = newRekananJenisProses.value.trim().ifBlank { null },
            updatedAt = System.currentTimeMillis(),
        )
        DatabaseHelper.database.rekananDao().upsert(rekanan)
        rekananList.value = DatabaseHelper.database.rekananDao().selectAllList()
        showAddRekanan.value = false
        newRekananNama.value = ""
        newRekananJenisProses.value = ""
        newRekananAlamat.value = ""
        newRekananTelepon.value = ""
    } catch (e: Exception) {
        println("Error tambah rekanan: ${e.message}")
    }
}
