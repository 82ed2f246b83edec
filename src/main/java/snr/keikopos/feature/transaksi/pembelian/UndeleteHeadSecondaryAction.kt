/*
 * Works like the primary undelete action: invoking it passes the stored header to the callback, if
 * there is one.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BeliHeadModel

class UndeleteHeadSecondaryAction(
    private val onUndelete: ((BeliHeadModel) -> Unit)?,
    private val item: BeliHeadModel
) : () -> Unit {
    override fun invoke() {
        onUndelete?.invoke(item)
    }
}
