/*
 * Passes each changed string value unchanged to the view model's onKodeInputChange handler.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class PembelianKodeInputChangeHandler(
    private val viewModel: PembelianViewModel
) : (String) -> Unit {
    override fun invoke(value: String) { viewModel.onKodeInputChange(value) }
}
