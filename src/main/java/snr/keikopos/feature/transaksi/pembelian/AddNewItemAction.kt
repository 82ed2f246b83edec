/*
 * Fixes an index into an Int callback, exposing it as a no-argument function.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class AddNewItemAction(val fn: (Int) -> Unit, val i: Int) : () -> Unit {
    override fun invoke() = fn(i)
}
