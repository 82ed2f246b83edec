/*
 * Returns a click handler that stores the given order as the start target and shows the start
 * dialog.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

@Composable
internal fun startSpkAction(
    item: ProductionOrderEntity,
    startItem: MutableState<ProductionOrderEntity?>,
    showStartDialog: MutableState<Boolean>
): () -> Unit {
    return {
        startItem.value = item
        showStartDialog.value = true
    }
}
