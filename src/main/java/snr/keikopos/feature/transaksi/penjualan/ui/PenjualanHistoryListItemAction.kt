/*
 * Binds an index into a no-argument callback that passes it to action.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

private fun penjualanHistoryListItemAction(
    index: Int,
    action: (Int) -> Unit
): () -> Unit {
    return { action(index) }
}
