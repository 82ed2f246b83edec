/*
 * Builds a checkbox callback that keeps the selection map, keyed by item kode, in step with the
 * box.
 */
package snr.keikopos.feature.shared

import androidx.compose.runtime.snapshots.SnapshotStateMap
import snr.keikopos.models.v_BarangModel

/**
 * CariBarang checkbox change handler - adds/removes item from selected list
 */
fun CariBarangItemCheckedChange(
    selectedItems: SnapshotStateMap<String, Pair<v_BarangModel, Double>>,
    item: v_BarangModel
): (Boolean) -> Unit {
    // Checking stores quantity 1.0, replacing any earlier entry for that kode; unchecking drops
    // the key.
    return { checked ->
        if (checked) selectedItems[item.kode] = item to 1.0 else selectedItems.remove(item.kode)
    }
}
