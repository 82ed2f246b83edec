/*
 * No-argument action that calls the remove callback with two indices fixed at construction, in
 * that order.
 */
package snr.keikopos.feature.transaksi.pembelian

class RemoveUnitAction(
    private val onRemoveUnit: (Int, Int) -> Unit,
    private val originalIndex: Int,
    private val uIdx: Int
) : () -> Unit {
    override fun invoke() {
        onRemoveUnit(originalIndex, uIdx)
    }
}
