/*
 * Passes each changed string value unchanged to the view model's onLokasiChange handler.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class PembelianLokasiChangeHandler(
    private val viewModel: PembelianViewModel
) : (String) -> Unit {
    override fun invoke(value: String) { viewModel.onLokasiChange(value) }
}
