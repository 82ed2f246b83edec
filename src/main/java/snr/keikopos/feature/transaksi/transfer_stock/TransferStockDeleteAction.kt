/*
 * Binds one transfer stock header to a delete callback, giving a no-argument action that passes
 * that header.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import snr.keikopos.models.TransferStockHeadModel

internal class TransferStockDeleteAction(
    private val onDelete: (TransferStockHeadModel) -> Unit,
    private val item: TransferStockHeadModel
) : () -> Unit {
    override fun invoke() = onDelete(item)
}
