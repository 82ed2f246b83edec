/*
 * Forwards each String it receives to the view model's onSearchTermChange.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class OnSearchTermChangeReference(private val viewModel: PembelianViewModel) : Function1<String, Unit> {
    override operator fun invoke(value: String) { viewModel.onSearchTermChange(value) }
}
