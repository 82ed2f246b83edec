/*
 * Appends a new OverheadItem to the overhead list state and records its id as the last-added
 * marker that overheadFocusEffectBody compares against.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

/** Menambah item overhead baru dan menandainya sebagai yang terakhir ditambahkan. */
internal class AddOverheadAction(
    private val overheadItemsState: MutableState<List<OverheadItem>>,
    private val lastAddedOverheadState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val newItem = OverheadItem()
        writeOverheadItems(overheadItemsState, readOverheadItems(overheadItemsState) + newItem)
        // The marker is written after the list update, so it names an item that is already in the
        // list.
        writeLastAddedOverhead(lastAddedOverheadState, newItem.id)
    }
}
