/*
 * Turns key events into a change of shared Compose state that a dialog can observe; only an F5
 * KeyDown changes anything.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Menangani tombol F5: membuka dialog daftar lokasi dan menandai event sebagai sudah ditangani.
 */
internal class ShowListDialogKeyHandler(
    private val showListDialog: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Requiring KeyDown ignores the KeyUp of the same press, so each press is counted once.
        return if (event.type == KeyEventType.KeyDown && event.key == Key.F5) {
            showListDialog.value = true
            true
        } else {
            // Returning false leaves the event unconsumed, so other handlers still receive it.
            false
        }
    }
}
