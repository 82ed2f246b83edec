/*
 * A zero-argument callback bound to one production order: invoking it records that order as the
 * cancel target and raises the cancel-dialog flag.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

class CancelItemAction(
    private val item: ProductionOrderEntity,
    private val cancelItem: MutableState<ProductionOrderEntity?>,
    private val showCancelDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        cancelItem.value = item
        showCancelDialog.value = true
    }

}
