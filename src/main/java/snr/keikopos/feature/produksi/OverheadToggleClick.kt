/*
 * Click handler that opens or closes the overhead section and starts a background load of its
 * items when needed.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.ProductionOrderEntity

/**
 * Overhead toggle click
 */
internal class OverheadToggleClick(
    private val scope: CoroutineScope,
    private val overheadExpanded: MutableState<Boolean>,
    private val overheadDisplayItems: MutableState<List<OverheadItem>>,
    private val overheadDao: ProductionOverheadCostDao,
    private val item: ProductionOrderEntity
) : () -> Unit {
    override fun invoke() {
        overheadExpanded.value = !overheadExpanded.value
        // Loads only on opening with an empty list. Closing keeps the items, so reopening reuses
        // them, while a list that is still empty triggers another load.
        if (overheadExpanded.value && overheadDisplayItems.value.isEmpty()) {
            scope.launch { LoadOverheadDisplayItems(overheadDao, item, overheadDisplayItems)() }
        }
    }
}
