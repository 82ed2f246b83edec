/*
 * Binds one transfer stock header to an edit callback, giving a no-argument action that passes
 * that header.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import snr.keikopos.models.TransferStockHeadModel

internal class TransferStockEditAction(
    private val onEdit: (TransferStockHeadModel) -> Unit,
    private val item: TransferStockHeadModel
) : () -> Unit {
    override fun invoke() = onEdit(item)
}
