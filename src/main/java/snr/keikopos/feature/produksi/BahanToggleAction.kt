/*
 * Opens or closes a production order's material panel; when it opens with no materials loaded, a
 * coroutine loads that order's non-deleted material rows by noSpk into Compose state.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity

class BahanToggleAction(
    private val scope: CoroutineScope,
    private val bahanExpandedState: MutableState<Boolean>,
    private val bahanItemsState: MutableState<List<ProductionMaterialUseEntity>>,
    private val item: ProductionOrderEntity
) : () -> Unit {

    override fun invoke() {
        // Toggle expanded state
        bahanExpandedState.value = !bahanExpandedState.value
        
        // Closing never queries, and an order with no non-deleted rows stays empty, so it is
        // queried again every time the panel opens.
        if (bahanExpandedState.value && bahanItemsState.value.isEmpty()) {
            scope.launch {
                try {
                    val bahan = DatabaseHelper.database.productionMaterialUseDao()
                        .selectByNoSpk(item.noSpk)
                        .filter { it.isDeleted == 0 }
                    
                    // The state is set only after filtering, so it never holds deleted rows.
                    bahanItemsState.value = bahan
                } catch (e: Exception) {
                    // Leave the material list unchanged when loading fails
                }
            }
        }
    }
}
