/*
 * Handles keys so that pressing the NumPad Enter key moves focus to the next focusable element and
 * consumes the event. Every other key or event type returns false, so it passes on.
 */
package snr.keikopos.feature.produksi

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class RekananPreviewKeyHandler(
    private val focusManager: FocusManager,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events are ignored too, so one press moves focus only once.
        if (event.type != KeyEventType.KeyDown || event.key != Key.NumPadEnter) {
            return false
        }
        focusManager.moveFocus(FocusDirection.Next)
        return true
    }
}
