/*
 * Passes each new text value to an optional callback, and does nothing when that callback is null.
 */
package snr.keikopos.feature.transaksi.pembelian

class UnitNamaChangeForwarder(
    private val onUnitInputNamaChange: ((String) -> Unit)?
) : (String) -> Unit {
    override fun invoke(value: String) {
        onUnitInputNamaChange?.invoke(value)
    }
}
