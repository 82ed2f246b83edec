/*
 * Switches the form to editing a picked item: stores it as the current item, turns on edit mode,
 * and on narrow screens closes the list dialog.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.models.JenisModel

internal class JenisListEditAction(
    private val item: JenisModel,
    private val jenisItem: MutableState<JenisModel>,
    private val isEdit: MutableState<Boolean>,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        jenisItem.value = item
        isEdit.value = true
        // On wide screens the dialog stays open next to the form.
        if (!isWideScreen.value) {
            showListDialog.value = false
        }
    }
}
