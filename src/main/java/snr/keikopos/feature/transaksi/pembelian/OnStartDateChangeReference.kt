/*
 * Forwards each String it receives to the view model's onStartDateChange.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class OnStartDateChangeReference(private val viewModel: PembelianViewModel) : Function1<String, Unit> {
    override operator fun invoke(value: String) { viewModel.onStartDateChange(value) }
}
