package snr.keikopos.feature.transaksi.pembelian

import androidx.lifecycle.viewModelScope
import java.util.UUID

import kotlinx.coroutines.launch

import snr.keikopos.models.BeliHeadModel
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/**
 * Resets the purchase screen to an empty draft. The header gets a random UUID id and isNew = true,
 * and every amount starts at zero. Item, warehouse, exchange-rate and serial lists are cleared,
 * detailsFocusedIndex -1 means no row is selected, and kebijakanHg starts as "EXCLUDED".
 */
internal fun PembelianViewModel.newTransaction() {
    viewModelScope.launch {
        // The number is generated inside the coroutine, so state is replaced only after
        // generateTrxNo returns.
        val noTrx = IdGenerator.generateTrxNo(TransactionType.PEMBELIAN)
        state = state.copy(
            // Fresh header for the default walk-in supplier, owned by the logged-in user
            head = BeliHeadModel(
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
            itemDetails = listOf(),
            detail = emptyMap(),
            detailsFocusedIndex = -1,
            searchQuery = "",
            barcode = "",
            sortOrder = "",
            warehouse = "",
            isSubmiting = false,
            allGudang = listOf(),
            allKurs = listOf(),
            kebijakanHg = "EXCLUDED",
            serialNumber = listOf(),
        )
    }
}
