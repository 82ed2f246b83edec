/*
 * A zero-argument callback bound to one production order: invoking it stores that order as the
 * item to complete and sets the complete-dialog flag to true.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

class CompleteItemAction(
    private val item: ProductionOrderEntity,
    private val completeItem: MutableState<ProductionOrderEntity?>,
    private val showCompleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        completeItem.value = item
        showCompleteDialog.value = true
    }

}
