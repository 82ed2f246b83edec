/*
 * Forwards to the view model's resetBarcodeAfterSave and does no other work.
 */
package snr.keikopos.feature.transaksi.pembelian

internal fun ResetBarcodeAfterSaveAction(viewModel: PembelianViewModel) {
    viewModel.resetBarcodeAfterSave()
}
