/*
 * Awaits checkBarang, then focuses the name field if a hardware keyboard is available.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.global.AppState

suspend fun focusAfterCheckBarang(checkBarang: suspend () -> Unit, focusNama: FocusRequester) {
    checkBarang()
    if (AppState.isHardwareKeyboardAvailable()) focusNama.requestFocus()
}
