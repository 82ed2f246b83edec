/*
 * Lowers a raised suppressOpen flag after 100 ms and leaves it untouched when already false.
 */
package snr.keikopos.global

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

suspend fun resetSuppressOpen(
    suppressOpen: MutableState<Boolean>
) {
    if (suppressOpen.value) {
        delay(100.milliseconds)
        suppressOpen.value = false
    }
}
