/*
 * Click action for one EDC list entry: it loads the entry into the shared edit state and, on
 * narrow screens, closes the list dialog.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import snr.keikopos.models.EDCModel

internal class EdcListItemClick(
    private val item: EDCModel,
    private val edcItem: MutableState<EDCModel>,
    private val isEdit: MutableState<Boolean>,
    private val edcSuffix: MutableState<String>,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        edcItem.value = item
        // Edit mode is set together with the selected item, so the form shows this entry as one
        // being edited.
        isEdit.value = true
        // Only the part after the fixed "111102" account prefix is edited
        edcSuffix.value = if (item.noAccount.startsWith(EDC_PREFIX))
            item.noAccount.drop(EDC_PREFIX.length) else item.noAccount
        // On wide screens the dialog state is left untouched.
        if (!isWideScreen.value) showListDialog.value = false
    }
}
