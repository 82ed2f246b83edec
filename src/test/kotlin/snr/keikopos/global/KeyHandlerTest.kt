/*
 * Drives the dropdown and suggestion key handlers with synthetic key events and checks the
 * callbacks they call and the shared state they change. The expanded, index and suppress holders
 * are MutableStates that persist across calls, while the current value is passed in as a plain
 * argument.
 */
package snr.keikopos.global

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(InternalComposeUiApi::class)
class KeyHandlerTest {
    /**
     * Builds a key-down event, the only event type the handlers act on.
     */
    private fun down(key: Key) = KeyEvent(key, KeyEventType.KeyDown)

    @Test
    fun `dropdown keys wrap, open, close and confirm`() {
        val options = listOf("Pcs", "Dus", "Kg")
        val expanded = mutableStateOf(false)
        var value = "Kg"
        var entered = 0
        // A new handler is built for every key because value is passed as a plain String; a single
        // handler would keep seeing "Kg" after the setter changed it.
        fun handler() = DropdownKeyHandler(options, { value = it }, { entered++ }, value, expanded)

        // Down returns true to mark the key as handled. Starting from "Kg", the last of three
        // options, it wraps to index 0 and opens the list.
        assertTrue(handler()(down(Key.DirectionDown)))
        assertEquals("Pcs", value)                     // wraps past the last option
        assertTrue(expanded.value)
        handler()(down(Key.DirectionUp))
        assertEquals("Kg", value)                      // wraps before the first
        handler()(down(Key.Enter))
        assertFalse(expanded.value)                    // Enter first only closes the list
        assertEquals(0, entered)
        handler()(down(Key.Enter))
        assertEquals(1, entered)                       // then confirms
        expanded.value = true
        handler()(down(Key.Escape))
        assertFalse(expanded.value)
        // A key-up event is not handled and returns false, so it propagates.
        assertFalse(handler()(KeyEvent(Key.DirectionDown, KeyEventType.KeyUp)))
        // Keys the handler does not bind, such as A, return false and are left to the field or its
        // parent.
        assertFalse(handler()(down(Key.A)))
    }

    @Test
    fun `suggestion keys pick an option, suppress reopening and clear on backspace`() {
        val options = listOf("Apel", "Anggur")
        val expanded = mutableStateOf(false)
        val index = mutableIntStateOf(-1)
        val suppress = mutableStateOf(false)
        var value = TextFieldValue("ang")
        var entered = 0
        // An index of -1 means no option is highlighted. expanded, index and suppress carry over
        // between the rebuilt handlers.
        fun handler() = SuggestKeyHandler(options, { value = it }, { entered++ }, value, expanded, index, suppress)

        handler()(down(Key.DirectionDown))
        assertTrue(expanded.value)
        assertEquals(0, index.intValue)                // first Down only opens at the top
        handler()(down(Key.DirectionUp))
        assertEquals(1, index.intValue)                // Up wraps to the last
        handler()(down(Key.Enter))
        // Enter on the open list takes the highlighted option, index 1, "Anggur". It sets suppress
        // so the text change does not reopen the list, closes the list and calls the enter
        // callback once.
        assertEquals("Anggur", value.text)
        assertTrue(suppress.value)
        assertFalse(expanded.value)
        assertEquals(1, entered)
        value = TextFieldValue("APEL")
        handler()(down(Key.Enter))                     // closed list: exact match wins over the first option
        assertEquals("Apel", value.text)
        // Backspace clears the whole text, not only the last character.
        handler()(down(Key.Backspace))
        assertEquals("", value.text)
        assertFalse(handler()(down(Key.Escape)))       // nothing open to close
    }
}
