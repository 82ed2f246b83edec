/*
 * Stores the given import row as the current value of the shared editing state.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState

class EditImportRow(
    private val editingRowState: MutableState<ImportRow?>
) : (ImportRow) -> Unit {

    override fun invoke(row: ImportRow) {
        editingRowState.value = row
    }
}
