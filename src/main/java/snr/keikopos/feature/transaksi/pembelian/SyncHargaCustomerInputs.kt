/*
 * Rebuilds the customer price text inputs from the state's price map. The keys are kept, and each
 * value is formatted for editing.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.MutableState

internal fun syncHargaCustomerInputs(
    pembelianState: PembelianState,
    hargaCustomerInputs: MutableState<Map<String, String>>,
) {
    pembelianScreenSetHargaCustomerInputs(
        hargaCustomerInputs,
        // Nol jadi kosong, bilangan bulat ditulis tanpa desimal
        pembelianState.newHargaCustomerMap.mapValues { (_, v) ->
            val d = v.toDouble()
            when {
                d == 0.0 -> ""
                // A whole value such as 15000.0 becomes "15000". A value such as 1500.5 fails this
                // check and keeps its decimal.
                d == d.toLong().toDouble() -> d.toLong().toString()
                else -> d.toString()
            }
        },
    )
}
