package snr.keikopos.feature.transaksi.penjualan.ui

/**
 * Each call of the returned lambda passes the captured index to action.
 */
private fun penjualanHistoryListSubItemAction(
    index: Int,
    action: (Int) -> Unit
): () -> Unit {
    return { action(index) }
}
