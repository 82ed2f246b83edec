package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel

// Apply newly-created jenis: reload masters, set barang.kode, close dialog
suspend fun applyNewJenis(
    loadMasters: suspend () -> Unit,
    newJenis: JenisModel,
    closeAddJenis: () -> Unit,
    barang: MutableState<BarangModel>
) {
    // Masters are reloaded before kode is set, so the new jenis is already in the loaded list when
    // barang points to it.
    loadMasters()
    barang.value = barang.value.copy(kode = newJenis.kode)
    closeAddJenis()
}
