/*
 * Opens the list dialog on an F5 press, as a key-event callback whose true result marks the event
 * handled.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class JenisF5KeyHandler(
    private val showListDialog: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events and all other keys return false, so holding or releasing F5 never sets the
        // flag twice.
        return if (event.type != KeyEventType.KeyDown || event.key != Key.F5) {
            false
        } else {
            showListDialog.value = true
            true
        }
    }
}
