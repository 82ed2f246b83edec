/*
 * Captures index i; each invocation calls fn with that same stored index.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class ToggleUnitExpandAction(val fn: (Int) -> Unit, val i: Int) : () -> Unit {
    override fun invoke() = fn(i)
}
