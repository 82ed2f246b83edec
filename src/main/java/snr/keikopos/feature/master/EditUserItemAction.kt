/*
 * Starts editing one captured user: the item goes to setUserItem, then setIsEdit receives true,
 * and the list dialog may be closed afterwards.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.models.UsersModel

internal class EditUserItemAction(
    private val item: UsersModel,
    private val userItemState: MutableState<UsersModel>,
    private val isEditState: MutableState<Boolean>,
    private val isWideScreenState: State<Boolean>,
    private val showListDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setUserItem(userItemState, item)
        setIsEdit(isEditState, true)
        // On a wide screen the dialog state is left as it is, and only narrower screens pass false
        // to setShowListDialog.
        if (!isWideScreen(isWideScreenState)) {
            setShowListDialog(showListDialogState, false)
        }
    }
}
