/*
 * Handles key presses for a dropdown and returns true when it consumes the key. Arrow keys step
 * the selection through options with wrap-around and open the menu. Enter closes an open menu or
 * otherwise runs onEnterPressed, and Escape closes the menu.
 */
package snr.keikopos.global

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class DropdownKeyHandler(
    private val options: List<String>,
    private val onValueChange: (String) -> Unit,
    private val onEnterPressed: (() -> Unit)?,
    private val value: String,
    private val expanded: MutableState<Boolean>
): Function1<KeyEvent, Boolean> {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only key-down events act; every other event type returns false.
        if (keyEvent.type == KeyEventType.KeyDown) {

            // Trimming and ignoring case when matching the current value
            val currentIdx = options.indexOfFirst {
                it.trim().equals(value.trim(), ignoreCase = true)
            }
            return when (keyEvent.key) {
                Key.DirectionDown -> {
                    if (options.isNotEmpty()) {
                        // Move down, or wrap around to the first option
                        val nextIdx = if (currentIdx < options.size - 1) currentIdx + 1 else 0
                        onValueChange(options[nextIdx])
                        expanded.value = true // Open the menu
                    }
                    true
                }
                Key.DirectionUp -> {
                    if (options.isNotEmpty()) {
                        // Move up, or wrap around to the last option
                        val prevIdx = if (currentIdx > 0) currentIdx - 1 else options.size - 1
                        onValueChange(options[prevIdx])
                        expanded.value = true // Open the menu
                    }
                    true
                }
                Key.Enter, Key.NumPadEnter -> {
                    // An open menu absorbs Enter, so onEnterPressed runs only when the menu is
                    // already closed.
                    if (expanded.value) {
                        expanded.value = false
                        true
                    } else {
                        onEnterPressed?.invoke()
                        true
                    }
                }
                Key.Escape -> {
                    expanded.value = false
                    true
                }
                else -> false
            }
        }
        return false
    }
}
