/*
 * Calls the edit callback with the index fixed at construction, taking no arguments.
 */
package snr.keikopos.feature.transaksi.pembelian

class EditUnitAction(
    private val onEdit: (Int) -> Unit,
    private val originalIndex: Int
) : () -> Unit {
    override fun invoke() {
        onEdit(originalIndex)
    }
}
