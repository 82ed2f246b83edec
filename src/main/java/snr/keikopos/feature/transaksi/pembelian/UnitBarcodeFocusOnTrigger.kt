/*
 * Suspending action that waits 50 ms and then requests focus, but only when the trigger count is
 * above zero. Any exception from the request is ignored.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

class UnitBarcodeFocusOnTrigger(
    private val unitFocusBarcodeTrigger: Int,
    private val unitBarcodeFocus: FocusRequester
) {
    suspend operator fun invoke() {
        // A trigger of zero or below skips both the delay and the focus request.
        if (unitFocusBarcodeTrigger > 0) {
            delay(50.milliseconds)
            try {
                unitBarcodeFocus.requestFocus()
            } catch (e: Exception) {
            }
        }
    }
}
