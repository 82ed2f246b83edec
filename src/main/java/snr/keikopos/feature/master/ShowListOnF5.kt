/*
 * Key handler that reports an F5 key-down as consumed and passes true to setShowListDialog for the
 * list dialog state.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ShowListOnF5(private val showListDialog: MutableState<Boolean>) : (KeyEvent) -> Boolean {

    /**
     * Only KeyDown matches, so the matching KeyUp returns false and sets nothing. Every other key
     * is left unconsumed.
     */
    override fun invoke(event: KeyEvent): Boolean { return (event.type == KeyEventType.KeyDown && event.key == Key.F5).also { isF5 ->
                    if (isF5) { setShowListDialog(showListDialog, true) }
                }
            }
}
