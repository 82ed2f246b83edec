/*
 * Uploads unsynced local stock opname records right away, printing any failure instead of throwing
 * it.
 */
package snr.keikopos.feature.transaksi.stock_opname

internal suspend fun StockOpnameViewModel.immediateSync() {
    try {
        localStockOpnameRepository.uploadUnsynced()
    } catch (e: Exception) {
        println("Immediate sync failed: ${e.message}")
    }
}
