/*
 * Replaces the overhead item at idx with a copy that carries the typed name, and writes the new
 * list to the state.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

/** Memperbarui nama item overhead pada indeks idx. */
internal class OverheadNameUpdate(
    private val overheadItemsState: MutableState<List<OverheadItem>>,
    private val idx: Int,
    private val ovhItem: OverheadItem,
) : (String) -> Unit {
    override fun invoke(v: String) {
        val list = readOverheadItems(overheadItemsState).toMutableList()
        // The copy is taken from the ovhItem captured at construction, not from the list's current
        // element. An idx outside the list throws.
        list[idx] = ovhItem.copy(nama = v)
        writeOverheadItems(overheadItemsState, list)
    }
}
