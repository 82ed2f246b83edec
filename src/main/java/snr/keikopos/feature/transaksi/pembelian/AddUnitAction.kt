/*
 * Binds a fixed index to an index callback, giving a no-argument action.
 */
package snr.keikopos.feature.transaksi.pembelian

class AddUnitAction(
    private val onAddUnit: (Int) -> Unit,
    private val originalIndex: Int
) : () -> Unit {
    override fun invoke() {
        onAddUnit(originalIndex)
    }
}
