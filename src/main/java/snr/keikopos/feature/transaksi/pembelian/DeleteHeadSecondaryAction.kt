/*
 * Works like the primary delete action: invoking it passes the stored header to the callback, if
 * there is one.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BeliHeadModel

class DeleteHeadSecondaryAction(
    private val onDelete: ((BeliHeadModel) -> Unit)?,
    private val item: BeliHeadModel
) : () -> Unit {
    override fun invoke() {
        onDelete?.invoke(item)
    }
}
