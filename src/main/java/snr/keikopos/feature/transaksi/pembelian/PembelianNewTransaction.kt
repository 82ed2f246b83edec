package snr.keikopos.feature.transaksi.pembelian

import androidx.lifecycle.viewModelScope
import java.util.UUID

import kotlinx.coroutines.launch

import snr.keikopos.models.BeliHeadModel
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/**
 * Resets the purchase screen to an empty draft. The header gets a random UUID id and isNew = true,
 * and every amount starts at zero. The cart and its serial units are cleared, expandedCartIndex -1
 * means no row is selected, and inputTipePpn starts as "EXCLUDED".
 */
internal fun PembelianViewModel.newTransaction() {
    viewModelScope.launch {
        // The number is generated inside the coroutine, so state is replaced only after
        // generateTrxNo returns.
        val noTrx = IdGenerator.generateTrxNo(TransactionType.PEMBELIAN)
        state = state.copy(
            // Fresh header for the default walk-in supplier, owned by the logged-in user
            beliHead = BeliHeadModel(
                id = UUID.randomUUID().toString(),
                noTrx = noTrx,
                kodeSupplier = "000",
                namaSupplier = "UMUM",
                bruto = 0.0,
                disc = 0.0,
                ppn = 0.0,
                ongkir = 0.0,
                netto = 0.0,
                isNew = true,
                userId = sessionManager.getUserId(),
            ),
            cartItems = listOf(),
            cartUnits = emptyMap(),
            expandedCartIndex = -1,
            searchTerm = "",
            inputKodeBrg = "",
            isSaving = false,
            inputTipePpn = "EXCLUDED",
            jatuhTempoOption = "TUNAI",
            textileUnits = listOf(),
        )
    }
}
