package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

/** Memperbarui nominal item overhead pada indeks idx; hanya digit dan titik yang disimpan. */
internal class OverheadAmountUpdate(
    private val overheadItemsState: MutableState<List<OverheadItem>>,
    private val idx: Int,
    private val ovhItem: OverheadItem,
) : (String) -> Unit {
    override fun invoke(v: String) {
        val list = readOverheadItems(overheadItemsState).toMutableList()
        // Drops all other characters: "1.500,00" becomes "1.50000". Several dots may remain, and
        // an empty result is stored as is.
        list[idx] = ovhItem.copy(biaya = v.filter { it.isDigit() || it == '.' })
        writeOverheadItems(overheadItemsState, list)
    }
}
