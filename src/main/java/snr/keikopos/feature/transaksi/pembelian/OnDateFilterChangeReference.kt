/*
 * Forwards each String it receives to the view model's onDateFilterChange.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class OnDateFilterChangeReference(private val viewModel: PembelianViewModel) : Function1<String, Unit> {
    override operator fun invoke(value: String) { viewModel.onDateFilterChange(value) }
}
