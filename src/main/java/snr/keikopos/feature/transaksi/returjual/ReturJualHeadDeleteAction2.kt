package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.models.ReturJualHeadModel

// Passes the item to the delete callback, if one is set.
private class ReturJualHeadDeleteAction2(
    private val onDelete: ((ReturJualHeadModel) -> Unit)?,
    private val item: ReturJualHeadModel
) : () -> Unit {
    /**
     * With a null callback nothing happens; the item is captured when constructed.
     */
    override fun invoke() {
        onDelete?.invoke(item)
    }
}
