/*
 * Binds a purchase header to a delete callback as a no-argument function; a null callback does
 * nothing.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BeliHeadModel

class DeleteHeadAction(
    private val onDelete: ((BeliHeadModel) -> Unit)?,
    private val item: BeliHeadModel
) : () -> Unit {
    override fun invoke() {
        onDelete?.invoke(item)
    }
}
