/*
 * Click handler that hands the captured UsersModel to setUserItem and sets the edit flag to true
 * through setIsEdit.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.models.UsersModel

private class EditUserItemOnClickAction(
    private val item: UsersModel,
    private val userItemState: MutableState<UsersModel>,
    private val isEditState: MutableState<Boolean>,
    private val isWideScreenState: State<Boolean>,
    private val showListDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setUserItem(userItemState, item)
        setIsEdit(isEditState, true)
        // The dialog state is touched only when isWideScreen reports false, so on a wide screen it
        // stays unchanged and on a narrow one it is set to false.
        if (!isWideScreen(isWideScreenState)) {
            setShowListDialog(showListDialogState, false)
        }
    }
}
