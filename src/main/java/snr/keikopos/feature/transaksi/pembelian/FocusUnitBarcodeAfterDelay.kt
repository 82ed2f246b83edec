/*
 * Suspending action that waits 100 ms and then requests focus on the given requester, ignoring any
 * failure from that request.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

class FocusUnitBarcodeAfterDelay(
    private val unitBarcodeFocus: FocusRequester
) {
    suspend operator fun invoke() {
        delay(100.milliseconds)
        // Any exception from the request is dropped, so the calling coroutine does not fail.
        try {
            unitBarcodeFocus.requestFocus()
        } catch (e: Exception) {
        }
    }
}
