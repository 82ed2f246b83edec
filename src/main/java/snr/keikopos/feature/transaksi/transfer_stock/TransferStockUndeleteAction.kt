/*
 * Binds one transfer stock header to an undelete callback, giving a no-argument action that passes
 * that header.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import snr.keikopos.models.TransferStockHeadModel

internal class TransferStockUndeleteAction(
    private val onUndelete: (TransferStockHeadModel) -> Unit,
    private val item: TransferStockHeadModel
) : () -> Unit {
    override fun invoke() = onUndelete(item)
}
