/*
 * Builds a quick-pick callback that sets an item's quantity to a fixed preset value.
 */
package snr.keikopos.feature.shared

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import snr.keikopos.models.v_BarangModel

/**
 * CariBarang quantity preset for quick selection
 */
fun CariBarangQtyPreset(
    q: Double,
    selectedItems: SnapshotStateMap<String, Pair<v_BarangModel, Double>>,
    item: v_BarangModel,
    qtyText: MutableState<String>
): () -> Unit {
    return {
        // The field shows the preset truncated, so 2.5 shows "2" while the map stores 2.5.
        qtyText.value = q.toLong().toString()
        selectedItems[item.kode] = item to q
    }
}
