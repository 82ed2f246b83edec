/*
 * Builds the callback for a hand-typed quantity, updating both the field text and the item's
 * stored quantity.
 */
package snr.keikopos.feature.shared

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import snr.keikopos.models.v_BarangModel

/**
 * CariBarang quantity change handler - memproses input kuantitas manual
 */
fun CariBarangQtyChange(
    selectedItems: SnapshotStateMap<String, Pair<v_BarangModel, Double>>,
    item: v_BarangModel,
    qtyText: MutableState<String>
): (String) -> Unit {
    return { newValue ->
        // Accept only digits, no separators
        val digits = newValue.filter { ch -> ch.isDigit() }
        // Non-digits are dropped, so "1,5" becomes 15; empty or all-letter input falls back to
        // 1.0.
        val qty = digits.toDoubleOrNull() ?: 1.0
        qtyText.value = newValue
        // Quantity 0 is raised to 1.0, while the field keeps the unfiltered text the user typed.
        selectedItems[item.kode] = item to qty.coerceAtLeast(1.0)
    }
}
