/*
 * Launches an upload of unsynced returns in the view model's scope and returns at once.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun ReturJualViewModel.uploadUnsyncedNow() {
    viewModelScope.launch {
        try {
            returJualRepository.uploadUnsynced()
        } catch (e: Exception) {
            // Failures are only printed; the caller never sees them.
            println("Immediate sync failed: ${e.message}")
        }
    }
}
