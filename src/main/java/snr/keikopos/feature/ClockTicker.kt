/*
 * Sets the shared date-time text immediately, then again every minute, looping until its coroutine
 * is cancelled.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds
import snr.keikopos.global.getCurrentDateTimeString

suspend fun runClock(dateTime: MutableState<String>) {
    while (true) {
        dateTime.value = getCurrentDateTimeString()
        delay(60_000.milliseconds)
    }
}
