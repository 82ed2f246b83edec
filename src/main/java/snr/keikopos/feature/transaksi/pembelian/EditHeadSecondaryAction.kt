/*
 * Secondary edit binding: invoking it passes the stored header to the callback when the callback
 * is not null.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BeliHeadModel

class EditHeadSecondaryAction(
    private val onEdit: ((BeliHeadModel) -> Unit)?,
    private val item: BeliHeadModel
) : () -> Unit {
    override fun invoke() {
        onEdit?.invoke(item)
    }
}
