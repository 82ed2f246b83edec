package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.models.ReturJualHeadModel

// Passes the item to the undelete callback, if one is set.
private class ReturJualHeadUndeleteAction(
    private val onUndelete: ((ReturJualHeadModel) -> Unit)?,
    private val item: ReturJualHeadModel
) : () -> Unit {
    /**
     * A missing callback makes this a no-op; the item is fixed at construction.
     */
    override fun invoke() {
        onUndelete?.invoke(item)
    }
}
