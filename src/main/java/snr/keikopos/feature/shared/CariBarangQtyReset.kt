/*
 * Builds a callback that clears the quantity field and sets the item back to quantity 1.0.
 */
package snr.keikopos.feature.shared

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import snr.keikopos.models.v_BarangModel

/**
 * CariBarang reset quantity to empty
 */
fun CariBarangQtyReset(
    selectedItems: SnapshotStateMap<String, Pair<v_BarangModel, Double>>,
    item: v_BarangModel,
    qtyText: MutableState<String>
): () -> Unit {
    return {
        qtyText.value = ""
        // The entry stays selected; an empty field still maps to 1.0, matching the fallback used
        // for typed input.
        selectedItems[item.kode] = item to 1.0
    }
}
