/*
 * Key handler that reports an F6 key-down as consumed and passes true to setHeaderExpanded for the
 * header state.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class HeaderExpandOnF6(private val headerExpanded: MutableState<Boolean>) : (KeyEvent) -> Boolean {

    /**
     * Only KeyDown matches, so the matching KeyUp returns false and sets nothing. Every other key
     * is left unconsumed.
     */
    override fun invoke(event: KeyEvent): Boolean { return (event.type == KeyEventType.KeyDown && event.key == Key.F6).also { isF6 ->
                    if (isF6) { setHeaderExpanded(headerExpanded, true) }
                }
            }
}
