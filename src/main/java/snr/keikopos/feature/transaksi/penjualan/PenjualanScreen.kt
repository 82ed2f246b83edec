package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.hardware.ReceiptService

// Remembers the sales view model, built from the repository switcher and session manager provided by composition locals.
@Composable
fun rememberPenjualanViewModel(): PenjualanViewModel {
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    // Keyed on both locals, so a new switcher or session manager builds a fresh view model and
    // ReceiptService.
    return remember(rs, sm) { PenjualanViewModel(rs, sm, ReceiptService()) }
}
