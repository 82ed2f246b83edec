/*
 * On invoke, launches removeMaterialUse in the given scope, which soft-deletes the record, sets
 * its unit TERSEDIA and drops it from materialItems.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.ProductionMaterialUseEntity

internal class RemoveMaterialClick(
    private val entity: ProductionMaterialUseEntity,
    private val scope: CoroutineScope,
    private val materialItems: MutableState<List<ProductionMaterialUseEntity>>
) : Function0<Unit> {
    override fun invoke() {
        // Only the id is passed on, and removeMaterialUse re-reads the record from the database by
        // it.
        val mId = entity.id
        scope.launch { removeMaterialUse(mId, materialItems) }
    }
}
