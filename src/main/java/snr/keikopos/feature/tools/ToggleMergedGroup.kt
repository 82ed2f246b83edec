/*
 * Flips isMerged on the group at the fixed index and assigns a new list so state readers see it; g
 * is unused.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState

class ToggleMergedGroup(
    private val groupsState: MutableState<List<ImportGroup>>,
    private val index: Int
) : (ImportGroup) -> Unit {

    override fun invoke(g: ImportGroup) {

        val list = groupsState.value.toMutableList()
        list[index] = list[index].copy(
            isMerged = !list[index].isMerged
        )
        groupsState.value = list
    }
}
