/*
 * A key handler passed as onKey to the user master scaffold. An F5 press sets the list-dialog
 * state to true through setShowListDialog and is reported as handled.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class UserListDialogKeyHandler(
    private val showListDialogState: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only a key-down of F5 opens the list dialog and is consumed; key-up and every other key
        // return false so they pass on.
        return if (event.type == KeyEventType.KeyDown && event.key == Key.F5) {
            setShowListDialog(showListDialogState, true)
            true
        } else false
    }
}
