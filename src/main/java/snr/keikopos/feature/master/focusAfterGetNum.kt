/*
 * Awaits getNum, then focuses the name field only when a hardware keyboard is available.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.global.AppState

suspend fun focusAfterGetNum(getNum: suspend () -> Unit, focusNama: FocusRequester) {
    getNum()
    if (AppState.isHardwareKeyboardAvailable()) focusNama.requestFocus()
}
