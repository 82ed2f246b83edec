/*
 * Binds a header to an edit callback; invoking it calls the callback with that header, or does
 * nothing when the callback is null.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BeliHeadModel

/**
 * Action Handlers for Head Table.
 */
class EditHeadAction(
    private val onEdit: ((BeliHeadModel) -> Unit)?,
    private val item: BeliHeadModel
) : () -> Unit {
    override fun invoke() {
        onEdit?.invoke(item)
    }
}
