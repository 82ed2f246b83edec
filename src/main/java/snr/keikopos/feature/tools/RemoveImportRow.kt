package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState

class RemoveImportRow(
    private val groupsState: MutableState<List<ImportGroup>>,
    private val index: Int
) : (ImportRow) -> Unit {

    override fun invoke(row: ImportRow) {
        // The group is looked up by index; the row is matched with ==, so equal rows count as the
        // same.
        val list = groupsState.value.toMutableList()
        val g = list[index]
        // Removing the parent row drops the whole group; otherwise only the variant goes
        if (row == g.barangInduk) {
            list.removeAt(index)
        } else {
            val variants = g.varian.toMutableList()
            // Removes only the first equal variant and does nothing if none matches.
            variants.remove(row)
            list[index] = g.copy(varian = variants)
        }

        groupsState.value = list
    }
}
