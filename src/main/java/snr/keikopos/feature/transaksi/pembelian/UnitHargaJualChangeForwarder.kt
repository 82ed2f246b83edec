/*
 * Passes each new text value to an optional callback, and does nothing when that callback is null.
 */
package snr.keikopos.feature.transaksi.pembelian

class UnitHargaJualChangeForwarder(
    private val onUnitInputHargaJualChange: ((String) -> Unit)?
) : (String) -> Unit {
    override fun invoke(value: String) {
        onUnitInputHargaJualChange?.invoke(value)
    }
}
