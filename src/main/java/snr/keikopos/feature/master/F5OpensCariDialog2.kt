/*
 * Sets the cari dialog flag on an F5 key-down and returns true; every other key event returns
 * false, unconsumed.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

fun f5OpensCariDialog2(event: KeyEvent, showCariDialog: MutableState<Boolean>): Boolean {
    // Repeated key-downs while F5 is held only set the flag to true again.
    return if (event.type == KeyEventType.KeyDown && event.key == Key.F5) {
        showCariDialog.value = true; true
    } else false
}
