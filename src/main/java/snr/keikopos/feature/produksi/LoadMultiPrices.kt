/*
 * Fills listMultiPrice with the non-deleted multi-price entries of the full barang record fetched
 * by kode from the repository.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository

suspend fun loadMultiPrices(
    barangRepo: BarangRepository,
    barang: v_BarangModel,
    listMultiPrice: MutableState<List<BarangMultiPriceModel>>
) {
    try {
        val full: BarangModel? =
            barangRepo.getBarangByKode(barang.kode)

        // A missing record or null multiPrices yields an empty list, as does any thrown exception.
        listMultiPrice.value =
            full?.multiPrices?.filter { it.isDeleted == 0 } ?: emptyList()

    } catch (e: Exception) {
        listMultiPrice.value = emptyList()
    }
}
