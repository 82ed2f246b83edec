/*
 * Forwards to the view model's loadHistory and does nothing before or after it.
 */
package snr.keikopos.feature.transaksi.pembelian

internal fun ReloadHistory(viewModel: PembelianViewModel) {
    viewModel.loadHistory()
}
