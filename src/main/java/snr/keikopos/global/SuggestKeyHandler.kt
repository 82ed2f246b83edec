/*
 * Handles keyboard input for a suggestion dropdown: it moves the highlighted index through the
 * filtered options, commits a choice on Enter, closes the list on Escape and clears the text on
 * Backspace. It works on the same expanded and selectedIndex state that the row renderer reads, so
 * changes made here redraw the highlights. Every Enter press closes the list and raises
 * suppressOpen, which resetSuppressOpen can lower after a short delay. Returning true tells the
 * caller the key was consumed.
 */
package snr.keikopos.global

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

class SuggestKeyHandler(
    private val filteredOptions: List<String>,
    private val onValueChange: (TextFieldValue) -> Unit,
    private val onEnterPressed: (() -> Unit)?,
    private val value: TextFieldValue,
    private val expanded: MutableState<Boolean>,
    private val selectedIndex: MutableIntState,
    private val suppressOpen: MutableState<Boolean>
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events act, so each press is handled once and not again on key-up.
        if (event.type != KeyEventType.KeyDown) return false

        return when (event.key) {
            // Down first opens a closed list at index 0; once open, it wraps, so index 2 of 3
            // options goes to 0.
            Key.DirectionDown -> {
                if (!expanded.value) {
                    expanded.value = true
                    selectedIndex.intValue = 0
                } else if (filteredOptions.isNotEmpty()) {
                    selectedIndex.intValue = (selectedIndex.intValue + 1) % filteredOptions.size
                }
                true
            }

            // Up wraps the other way, sending index 0 (or -1) to size - 1; with a closed or empty
            // list the key is not consumed.
            Key.DirectionUp -> {
                if (expanded.value && filteredOptions.isNotEmpty()) {
                    selectedIndex.intValue =
                        if (selectedIndex.intValue <= 0) filteredOptions.size - 1
                        else selectedIndex.intValue - 1
                    true
                } else {
                    false
                }
            }

            Key.Enter, Key.NumPadEnter -> {
                when {
                    expanded.value &&
                            selectedIndex.intValue in filteredOptions.indices -> {
                        onValueChange(
                            TextFieldValue(
                                filteredOptions[selectedIndex.intValue]
                            )
                        )
                        expanded.value = false
                        suppressOpen.value = true
                        onEnterPressed?.invoke()
                        true
                    }

                    // With no valid highlight, an exact case-insensitive match wins, otherwise the
                    // first filtered option is taken.
                    value.text.isNotEmpty() && filteredOptions.isNotEmpty() -> {
                        val match = filteredOptions.firstOrNull {
                            it.equals(value.text, ignoreCase = true)
                        } ?: filteredOptions.first()

                        onValueChange(TextFieldValue(match))
                        expanded.value = false
                        suppressOpen.value = true
                        onEnterPressed?.invoke()
                        true
                    }

                    else -> {
                        expanded.value = false
                        suppressOpen.value = true
                        onEnterPressed?.invoke()
                        true
                    }
                }
            }

            Key.Escape -> {
                if (expanded.value) {
                    expanded.value = false
                    true
                } else false
            }

            // Backspace clears the whole field rather than one character, and the key is always
            // consumed.
            Key.Backspace -> {
                onValueChange(TextFieldValue(""))
                true
            }

            else -> false
        }
    }
}
