/*
 * Suspends for 80 ms, then focuses the nama field only if AppState reports a hardware keyboard;
 * cancelling during the wait skips the focus.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay
import snr.keikopos.global.AppState
import kotlin.time.Duration.Companion.milliseconds

/**
 * Focuses nama field after small delay.
 */
suspend fun focusNamaAfterDelay(focusNama: FocusRequester) {
    delay(80.milliseconds)
    if (AppState.isHardwareKeyboardAvailable()) {
        focusNama.requestFocus()
    }
}
