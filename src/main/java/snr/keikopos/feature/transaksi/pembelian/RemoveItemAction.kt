package snr.keikopos.feature.transaksi.pembelian

// Binds a cart row's original index to its remove callback.
internal class RemoveItemAction(val fn: (Int) -> Unit, val i: Int) : () -> Unit {
    /**
     * Calls fn with the index fixed at construction, not the current one.
     */
    override fun invoke() = fn(i)
}
