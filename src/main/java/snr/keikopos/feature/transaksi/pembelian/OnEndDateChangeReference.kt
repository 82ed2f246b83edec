/*
 * Forwards each String it receives to the view model's onEndDateChange.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class OnEndDateChangeReference(private val viewModel: PembelianViewModel) : Function1<String, Unit> {
    override operator fun invoke(value: String) { viewModel.onEndDateChange(value) }
}
