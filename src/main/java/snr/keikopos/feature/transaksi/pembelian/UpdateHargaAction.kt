/*
 * Turns fn plus a fixed index into a parameterless action that calls fn(i).
 */
package snr.keikopos.feature.transaksi.pembelian

internal class UpdateHargaAction(val fn: (Int) -> Unit, val i: Int) : () -> Unit {
    override fun invoke() = fn(i)
}
