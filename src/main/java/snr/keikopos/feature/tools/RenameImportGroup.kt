/*
 * Replaces the group at the fixed index with a renamed copy and publishes a fresh list; the g
 * argument is ignored.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState

class RenameImportGroup(
    private val groupsState: MutableState<List<ImportGroup>>,
    private val index: Int
) : (ImportGroup, String) -> Unit {

    override fun invoke(g: ImportGroup, name: String) {
        val list = groupsState.value.toMutableList()
        list[index] = list[index].copy(nama = name)
        groupsState.value = list
    }
}
