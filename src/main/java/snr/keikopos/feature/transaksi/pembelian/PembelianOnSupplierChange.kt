/*
 * Loads the uang muka rows stored for a supplier code into state.availableUangMuka, in a coroutine
 * bound to the view model.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

import snr.keikopos.db.DatabaseHelper

internal fun PembelianViewModel.onSupplierChange(kode: String) {
    viewModelScope.launch {
        try {
            val umDao = DatabaseHelper.database.uangMukaSupplierDao()
            val available = umDao.selectBySupplier(kode)
            state = state.copy(availableUangMuka = available)
        } catch (e: Exception) {
            println("Error loading UangMuka: ${e.message}")
        }
    }
}
