/*
 * Passes each new text value to an optional callback, and ignores it when that callback is null.
 */
package snr.keikopos.feature.transaksi.pembelian

class UnitQtyChangeForwarder(
    private val onUnitInputQtyChange: ((String) -> Unit)?
) : (String) -> Unit {
    override fun invoke(value: String) {
        onUnitInputQtyChange?.invoke(value)
    }
}
