package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ProductionMaterialUseEntity

/**
 * Reassigning the state value with a new list, rather than mutating in place, lets Compose observe
 * the change.
 */
internal suspend fun removeMaterialUse(mId: String, materialItems: MutableState<List<ProductionMaterialUseEntity>>) {
    val existing = DatabaseHelper.database.productionMaterialUseDao().selectById(mId)
    existing?.let {
        // Soft delete the record, then release its unit again.
        DatabaseHelper.database.productionMaterialUseDao().upsert(it.copy(isDeleted = 1))
        it.barangUnitId?.let { uid ->
            // A failed unit status update does not stop the removal from the list.
            try { DatabaseHelper.database.barangUnitDao().updateStatus(uid, "TERSEDIA") } catch (e: Exception) {}
        }
    }
    // The row leaves the list even when no stored record matched, so a duplicate or unknown id is
    // just dropped from the UI state.
    materialItems.value = materialItems.value.toMutableList().also { it.removeAll { m -> m.id == mId } }
}
