/*
 * Starts editing the chosen item by copying it into the current-item state and setting the edit
 * flag, then hides the list dialog unless the screen is wide.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.models.JenisModel

internal class JenisListEditAction2(
    private val item: JenisModel,
    private val jenisItem: MutableState<JenisModel>,
    private val isEdit: MutableState<Boolean>,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        jenisItem.value = item
        isEdit.value = true
        // A wide layout keeps the list visible beside the form.
        if (!isWideScreen.value) {
            showListDialog.value = false
        }
    }
}
