/*
 * Binds one transfer stock header to a reprint callback, giving a no-argument action that passes
 * that header.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import snr.keikopos.models.TransferStockHeadModel

internal class TransferStockReprintAction(
    private val onReprint: (TransferStockHeadModel) -> Unit,
    private val item: TransferStockHeadModel
) : () -> Unit {
    override fun invoke() = onReprint(item)
}
