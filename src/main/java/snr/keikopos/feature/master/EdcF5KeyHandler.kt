/*
 * Key handler that opens the EDC list dialog when F5 is pressed and reports whether it consumed
 * the event.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EdcF5KeyHandler(
    private val showListDialog: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so one press acts once; true consumes the event, false lets other
        // handlers see it.
        return if (event.type == KeyEventType.KeyDown && event.key == Key.F5) {
            showListDialog.value = true
            true
        } else false
    }
}
