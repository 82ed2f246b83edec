/*
 * Wraps fn and i so that invoking it runs fn(i) with no arguments.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class BatchAction(val fn: (Int) -> Unit, val i: Int) : () -> Unit {
    override fun invoke() = fn(i)
}
